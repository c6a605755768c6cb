package rs.lib.mp.pixi

import app.config2.Dispatcher
import app.config2.Task2
import app.ui2.ShaderProgramCache
import app.gl.GlWrapper
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.thread.ThreadController

abstract class AbstractRenderer(name: String) {
    lateinit var threadController: ThreadController
        protected set

    @JvmField
    var name: String
    val textureManager: TextureManager

    var paused = false
    @JvmField
    val updateEvent = EventDispatcher<Any>()
    @JvmField
    val renderEvent = EventDispatcher<Any>()

    /**
     * Dispatched before a still frame (one drawn outside the animation loop) is rendered, so parts
     * can bring what they show up to date first.
     */
    val staticRenderEvent = EventDispatcher<Event>()
    val stateChangeEvent = EventDispatcher<Event>()
    val lifecycleEvent = EventDispatcher<Any>()

    var rendering = false
        protected set

    var enabled = false
    var glesMajorVersion = 2
        protected set
    var height = 0
        protected set
    var quality = 1
        protected set
    var budget = 0
        protected set
    @JvmField
    var scaleFactor = 1f
    var width = 0
        protected set

    /**
     * GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT as read at surface creation (see quality).
     */
    val maxAnisotropy: Float
        get() = quality.toFloat()

    /**
     * GL_MAX_TEXTURE_SIZE as read at surface creation (see budget).
     */
    val maxTextureSize: Int
        get() = budget

    var invalidated = false
        private set

    @JvmField
    var root: Rectangle? = null
    @JvmField
    var matrix: FloatArray? = null

    protected val primaryQueue = ArrayList<() -> Unit>()
    protected val secondaryQueue = ArrayList<() -> Unit>()


    /**
     * Throws if threadController has not been set yet, since it is lateinit.
     */
    val isOnMainThread: Boolean
        get() = threadController == Dispatcher.getMainThreadController()

    val profiler = ShaderProgramCache()

    /**
     * The shader programs of this renderer; the same cache as profiler.
     */
    val shaderManager: ShaderProgramCache
        get() = profiler

    init {
        this.name = name;
        // The texture manager is made in init by an abstract call, before any subclass field
        // initializers run.
        this.textureManager = createTextureManager()
    }

    fun invalidate() {
        invalidated = true
    }

    fun validate() {
        invalidated = false
    }

    abstract fun createTextureManager(): TextureManager

    abstract fun render(displayObject: DisplayObject)
    abstract fun createDefaultTextureManager(): TextureManager
    abstract fun createRenderState(): Stage

    fun invokeWhenReady(lambda: () -> Unit) {
        // Runs at once only on the main thread with a live GL context; otherwise it is queued
        // through the thread controller.
        if (isOnMainThread && GlWrapper.isContextAvailable(this)) lambda.invoke()
        else threadController.addTask {
            primaryQueue.add(lambda)
        }
    }

    /**
     * Task2 work always goes to the secondary queue, never the primary one.
     */
    fun post(runnable: Task2) {
      enqueueSecondary {
          runnable.run()
      }
    }

    fun enqueueSecondary(lambda: () -> Unit) {
        // Queues are filled only from inside a thread-controller task, so every add happens on
        // that controller's thread.
        threadController.addTask {
            secondaryQueue.add(lambda)
        }
    }

    fun enqueuePrimary(lambda: () -> Unit) {
        threadController.addTask {
            primaryQueue.add(lambda)
        }
    }

    abstract fun isValid(): Boolean

    /**
     * True when the renderer draws only on demand (GlRenderer: render mode WHEN_DIRTY). This
     * default answers enabled and not paused.
     */
    open fun isOnDemand(): Boolean = enabled && !paused

    @get:JvmName("isOnDemandValue")
    val isOnDemand: Boolean
        get() = isOnDemand()
}
