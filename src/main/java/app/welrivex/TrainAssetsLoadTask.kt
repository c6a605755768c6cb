/*
 * Runs two child loads under one composite task: a sprite tree from the landscape's texture
 * directory, and an armature factory collection built from a single skeleton. doInit creates both
 * child tasks and sets the lateinit fields, so the getters are valid only after it has run. When
 * the composite finishes successfully, the loaded sprite tree is attached to the armature
 * collection. The armature task removes itself from the composite when it finishes, but the field
 * keeps it reachable for its result.
 */
package app.welrivex

import rs.lib.gl.dragonBones.ArmatureFactoryCollection
import rs.lib.gl.dragonBones.ArmatureFactoryCollectionLoadTask
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask
import rs.lib.task2.CompositeTask
import rs.lib.task2.Task2
import rs.lib.task2.TaskEvent
import yo.lib.mp.gl.landscape.core.Landscape

/**
 * Loads the train sprite tree and the train armature factory collection
 */
class TrainAssetsLoadTask(private val landscape: Landscape) : CompositeTask() {
    private lateinit var armatureFactoryCollectionLoadTask: ArmatureFactoryCollectionLoadTask
    private lateinit var spriteTreeLoadTask: SpriteTreeLoadTask



    /**
     * Returns the sprite tree of the disk load task, which may still be null.
     */
    val spriteTree: SpriteTree? get() {
        return spriteTreeLoadTask.spriteTree
    }

    val armatureFactoryCollection: ArmatureFactoryCollection
        get() {
            return armatureFactoryCollectionLoadTask.result
        }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (!isSuccess) return
        // checkNotNull throws IllegalStateException if the sprite tree is missing even though the
        // composite reported success.
        val tree = checkNotNull(spriteTreeLoadTask.spriteTree)
        armatureFactoryCollection.attachSpriteTree(tree)
    }

    override fun doInit() {
        var path = landscape.assetsTextureDir + "/train_collection"
        val scale = 1f
        val task = SpriteTreeDiskLoadTask(landscape.renderer, path, 4)
        add(task)
        spriteTreeLoadTask = task

        path = checkNotNull(landscape.assetsTextureDir)
        // Since scale is 1, the skeleton is loaded at a scale of 1.0666667.
        val scale1 = scale * 1.0666667f
        val loadTask = ArmatureFactoryCollectionLoadTask(path)
        loadTask.addSkeletonPaths(arrayOf("train_collection_skeleton"), scale1)
        add(loadTask)
        loadTask.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(e: TaskEvent) {
                // Drops the finished armature task from the composite's children; the field still
                // holds it, so armatureFactoryCollection can keep reading its result.
                removeChild(armatureFactoryCollectionLoadTask)
            }

        }
        armatureFactoryCollectionLoadTask = loadTask
    }
}
