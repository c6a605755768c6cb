package yo.lib.gl.town.street

import app.landscape4.LandscapeContext
import rs.lib.gl.dragonBones.ArmatureFactoryCollection
import rs.lib.gl.dragonBones.ArmatureFactoryCollectionLoadTask
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.task2.CompositeTask
import rs.lib.task2.Task2
import rs.lib.task2.TaskEvent

/**
 * Loads what the classic town street life shares between landscapes: the actors sprite tree (cars,
 * bikes, houses' small things) and the armatures of the street creatures, one factory per
 * creature kind, named like the kind ("gentleman", "woman", "boy", "cat", "dog", "moroz").
 */
class ClassicTownActorsPreloadTask(private val context: LandscapeContext) : CompositeTask() {
    private lateinit var spriteTreeLoadTask: SpriteTreeDiskLoadTask
    private lateinit var armatureLoadTask: ArmatureFactoryCollectionLoadTask
    private var collection: ArmatureFactoryCollection? = null

    val spriteTree: SpriteTree?
        get() = spriteTreeLoadTask.spriteTree

    val armatureFactoryCollection: ArmatureFactoryCollection
        get() = checkNotNull(collection) { "armatures not loaded" }

    init {
        name = "ClassicTownActorsPreloadTask"
    }

    override fun doInit() {
        val task = SpriteTreeDiskLoadTask(context.getRenderer(), "$BASE_PATH/actors", 4)
        add(task)
        spriteTreeLoadTask = task

        val loadTask = ArmatureFactoryCollectionLoadTask(BASE_PATH)
        loadTask.addSkeletonPaths(SKELETONS, 1f)
        add(loadTask)
        loadTask.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(e: TaskEvent) {
                if (loadTask.isSuccess) collection = loadTask.result
            }
        }
        armatureLoadTask = loadTask
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (!isSuccess) return
        val tree = spriteTreeLoadTask.spriteTree ?: return
        collection?.attachSpriteTree(tree)
    }

    companion object {
        const val BASE_PATH = "landscape/share/town"

        @JvmField
        val SKELETONS = arrayOf("gentleman", "woman", "boy", "cat", "dog", "moroz")
    }
}
