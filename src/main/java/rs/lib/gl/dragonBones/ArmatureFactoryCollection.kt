package rs.lib.gl.dragonBones

import dragonBones.ArmatureFactory
import dragonBones.objects.SkeletonData
import rs.lib.mp.pixi.SpriteTree

/**
 * The skeletons of one set of actors by name, sharing one sprite tree for their pictures. A tree
 * passed to the constructor belongs to the collection and is disposed with it; one attached later
 * stays its owner's.
 */
class ArmatureFactoryCollection(private var spriteTree: SpriteTree?) {
    private val ownsSpriteTree = spriteTree != null
    private val skeletons = HashMap<String, SkeletonData>()
    private val factories = HashMap<String, ArmatureFactory>()
    private var isDisposed = false

    fun addSkeletonData(name: String, skeletonData: SkeletonData) {
        skeletons[name] = skeletonData
    }

    /**
     * Gives the skeletons their pictures, for a collection loaded without them.
     */
    fun attachSpriteTree(tree: SpriteTree) {
        spriteTree = tree
        for (factory in factories.values) {
            factory.spriteTree = tree
        }
    }

    /**
     * The factory of the named skeleton, made on first request; throws when there is no such
     * skeleton.
     */
    fun findFactory(name: String): ArmatureFactory {
        check(!isDisposed) { "ArmatureFactoryCollection is disposed" }
        factories[name]?.let { return it }
        val data = skeletons[name] ?: throw IllegalArgumentException("ArmatureFactoryCollection, skeleton not found, name=$name")
        val factory = ArmatureFactory(data, spriteTree)
        factories[name] = factory
        return factory
    }

    operator fun get(name: String): ArmatureFactory = findFactory(name)

    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        for (factory in factories.values) {
            factory.dispose()
        }
        factories.clear()
        skeletons.clear()
        if (ownsSpriteTree) {
            spriteTree?.dispose()
        }
        spriteTree = null
    }
}
