/*
 * Creates, hands out and frees the shared sky, landscape and weather textures of the GL view. load
 * builds one composite task holding an atlas task, two sprite-tree tasks and six single-texture
 * tasks, and stores them in the lateinit fields. The accessors may only be read after load has
 * run, and several of them return the same task under different names. release frees everything
 * only once the composite has succeeded, then clears it so load can run again.
 */
package yo.lib.mp.gl.core

import rs.lib.mp.pixi.AbstractRenderer
import rs.lib.mp.pixi.BaseTextureTask
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.TextureFactory
import rs.lib.task2.CompositeTask

class CoreTexturesRepo {
    /**
     * Non-null from load until a successful release; it is what stops a second load.
     */
    private var loadTask: CompositeTask? = null
    lateinit var skyAtlasTask: TextureAtlasLoadTask
    lateinit var landscapeShareTask: SpriteTreeLoadTask
    lateinit var waveTextureTask: BaseTextureTask
    lateinit var aircraftsTask: SpriteTreeLoadTask
    lateinit var overcastTextureTask: BaseTextureTask
    lateinit var rainbowTextureTask: BaseTextureTask
    lateinit var starTextureTask: BaseTextureTask
    lateinit var rainTextureTask: BaseTextureTask
    lateinit var snowTextureTask: BaseTextureTask

    /** The sky atlas (sky sprites, glow, overcast frames). */
    fun atlasLoadTask(): TextureAtlasLoadTask = skyAtlasTask

    /**
     * Alias of atlasLoadTask; like every accessor here, it throws if read before load assigned the
     * field.
     */
    fun getAtlasSource(): TextureAtlasLoadTask = skyAtlasTask

    fun overcastTextureLoadTask(): BaseTextureTask = overcastTextureTask

    fun starsTexture(): BaseTextureTask = starTextureTask

    fun getRainbowTextureHolder(): BaseTextureTask = rainbowTextureTask

    /** The shared landscape sprite tree (eggs, pumpkins, smoke and other common symbols). */
    fun getSpriteTreeTask(): SpriteTreeLoadTask = landscapeShareTask

    fun current(): SpriteTreeLoadTask = landscapeShareTask

    /** The wave texture (landscape/share/wave.png) the river water draws its waves with. */
    val waveTexture: BaseTextureTask get() = waveTextureTask

    /** The wave texture of the pond water (the shared wave texture). */
    val entry: BaseTextureTask get() = waveTextureTask

    /** The wave texture of the sea water (the shared wave texture). */
    val seaWave: BaseTextureTask get() = waveTextureTask

    /** The core atlas (the sky atlas); the moon waves on water draw from its texture. */
    val atlas: TextureAtlas get() = skyAtlasTask.atlas

    /** The sprite tree holding the balloon symbols (the shared landscape sprite tree). */
    val balloonTextures: SpriteTree get() = checkNotNull(landscapeShareTask.spriteTree)

    fun load(renderer: AbstractRenderer): CompositeTask {
        // A second call throws while a task is held; only a successful release resets loadTask to
        // null.
        if (loadTask != null) {
            throw IllegalStateException("loadTask is not null")
        }
        val task =
            CompositeTask().apply {
                setName("YCoreTextureRepo")
            }

        val skyPath = "landscape/sky"
        val sharePath = "landscape/share"

        skyAtlasTask = TextureAtlasLoadTask(renderer, "$skyPath/sky", 4)
        task.add(skyAtlasTask)

        // balloonTextures reads this task's spriteTree through checkNotNull, so it throws until
        // this task has produced a tree.
        landscapeShareTask = SpriteTreeDiskLoadTask(renderer, "$sharePath/landscape_share", 4)
        task.add(landscapeShareTask)

        aircraftsTask = SpriteTreeDiskLoadTask(renderer, "$sharePath/aircrafts", 4)
        task.add(aircraftsTask)

        // Within TextureFactory.apply, createFromPath is the factory's method; each texture task
        // gets its own filter value and joins the same composite.
        TextureFactory.apply {
            overcastTextureTask = createFromPath(renderer, "$skyPath/oc1.png").apply {
                setFilter(34)
                task.add(this)
            }
            starTextureTask = createFromPath(renderer, "$skyPath/star.png").apply {
                setFilter(2)
                task.add(this)
            }
            waveTextureTask = createFromPath(renderer, "$sharePath/wave.png").apply {
                setFilter(4)
                task.add(this)
            }
            rainTextureTask = createFromPath(renderer, "$skyPath/rain.png").apply {
                setFilter(2)
                task.add(this)
            }
            snowTextureTask = createFromPath(renderer, "$skyPath/snow.png").apply {
                setFilter(2)
                task.add(this)
            }
            rainbowTextureTask = createFromPath(renderer, "$skyPath/rainbow_gradient.png").apply {
                setFilter(4)
                task.add(this)
            }
        }

        // Stored only after all sub-tasks are added, so an exception while building them leaves
        // loadTask null and load can be called again.
        loadTask = task
        return task
    }

    fun release() {
        // Nothing is freed if load never ran or the composite has not succeeded; loadTask is then
        // kept, so a later load still throws.
        if (loadTask?.isSuccess() == true) {
            skyAtlasTask.dispose()
            // For single-texture tasks both the texture and the task are disposed, whereas the
            // atlas and sprite-tree tasks are disposed only as tasks.
            overcastTextureTask.getTexture().dispose()
            overcastTextureTask.dispose()
            starTextureTask.getTexture().dispose()
            starTextureTask.dispose()
            waveTextureTask.getTexture().dispose()
            waveTextureTask.dispose()
            rainTextureTask.getTexture().dispose()
            rainTextureTask.dispose()
            snowTextureTask.getTexture().dispose()
            snowTextureTask.dispose()
            landscapeShareTask.dispose()
            aircraftsTask.dispose()
            rainbowTextureTask.getTexture().dispose()
            rainbowTextureTask.dispose()
            // Clearing loadTask lets load be called again.
            loadTask?.dispose()
            loadTask = null
        }
    }
}
