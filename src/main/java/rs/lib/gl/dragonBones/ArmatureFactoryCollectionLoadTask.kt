/*
 * Loads a set of DragonBones skeleton binaries and an optional sprite atlas as child tasks, then
 * combines them into one ArmatureFactoryCollection. Callers register skeletons with
 * addSkeletonPaths before the task initializes. doInit then adds the atlas and skeleton tasks as
 * children. When the composite succeeds, doFinish parses each skeleton, applies its stored scale
 * and publishes the collection in result.
 */
package rs.lib.gl.dragonBones

import app.evrolio.FbObjectLoadTask
import app.evrolio.NativeHolder
import com.google.flatbuffers.Table
import dragonBones.objects.fb.DragonBonesDataParser
import app.config2.Log2
import app.storage.FbArmature
import render.GlRenderer
import java.nio.ByteBuffer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.task2.CompositeTask
import rs.lib.task2.TaskEvent

class ArmatureFactoryCollectionLoadTask(basePath: String) : CompositeTask() {

    // input
    private var renderer: GlRenderer? = null
    /**
     * This is the default folder prefix. It is used for the atlas path and for any skeleton path
     * that contains no slash.
     */
    private var basePrefix = "$basePath/"
    private var subPath: String? = null
    private var skeletonTasks = ArrayList<FbObjectLoadTask>()

    private var atlasTask: SpriteTreeDiskLoadTask? = null

    private var startTimeMillis: Long = 0

    // output
    lateinit var result: ArmatureFactoryCollection

    init {
        name = "ArmatureFactoryCollectionLoadTask(), basePath=${basePath}"
    }

    fun addSkeletonPaths(skeletonPaths: Array<String>, scale: Float) {
        val count = skeletonPaths.size - 1
        for (i in 0..count) {
            var prefix = basePrefix
            var path = skeletonPaths[i]
            var k = path.indexOf("/")
            if (k!=-1) {
                prefix = path.substring(0, k + 1)
                path = path.substring(k + 1)
            }
            val t = FbObjectLoadTask("assets://${prefix}${path}.bin", object : FbObjectLoadTask.Parser<Table> {
                override fun parse(byteBuffer: ByteBuffer): Table {
                    return FbArmature.parse(byteBuffer)
                }
            })
            t.name = path
            // The scale travels with the task as a parameter, and doFinish reads it back to set
            // skeletonData.scale.
            t.putFloatParam("extra_scale", scale)
            skeletonTasks.add(t)
        }
    }

    /**
     * On failure this returns without assigning the lateinit result, so result must not be read
     * after a failed run. The atlas is optional. When atlasTask exists its spriteTree must be
     * non-null, or checkNotNull throws.
     */
    override fun doFinish(e: TaskEvent) {
        if (!isSuccess) return
        val spriteTree: SpriteTree? = atlasTask?.let { checkNotNull(it.spriteTree) }
        val factory = ArmatureFactoryCollection(spriteTree)
        var count = skeletonTasks.size
        var i=0
        while(i<count) {
            val t = skeletonTasks[i]
            // Each task's name, its path without the prefix, becomes the key under which the
            // skeleton is registered in the factory.
            val name = checkNotNull(t.name)
            val parser = DragonBonesDataParser
            val skeletonData = parser.parseSkeletonData(NativeHolder(t.getResult() as FbArmature).handle)
            skeletonData.scale = t.getOptions().getFloat("extra_scale")
            factory.addSkeletonData(name, skeletonData)
            remove(t)
            i++
        }
        result = factory
        if (Log2.enabled) {
            Log2.log("ArmatureFactoryCollectionLoadTask", "doFinish: finished in %d ms", System.currentTimeMillis() - startTimeMillis)
        }
    }

    /**
     * An atlas task is created only when renderer is non-null. It loads from basePrefix followed
     * by subPath.
     */
    override fun doInit() {
        renderer?.let {
            val t = SpriteTreeDiskLoadTask(it, "${basePrefix}${subPath}", 4)
            add(t)
            atlasTask = t
        }
        val count = skeletonTasks.size
        var i=0
        while(i<count) {
            add(skeletonTasks[i])
            i++
        }
    }

    /**
     * The start time is recorded here so that doFinish can log the total load duration.
     */
    override fun doStart() {
        super.doStart()
        startTimeMillis = System.currentTimeMillis()
    }

}
