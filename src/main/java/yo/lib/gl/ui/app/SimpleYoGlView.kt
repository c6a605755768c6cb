/*
 * Provides a GL surface view base class that loads its resources through one preload task group.
 * Subclasses add their own loads to that group before it starts. When the group succeeds, the view
 * can install the UI atlas, fonts, theme and a HUD button container, then lays out and follows
 * stage resizes. Each rendered frame records renderer statistics, and if a monitor TextView is
 * set, the monitor text is formatted and shown on the main thread. Button taps are forwarded to
 * the main thread as doAAction or doBAction. Dispose cancels a running preload and removes the
 * resize listener.
 */
package yo.lib.gl.ui.app

import android.annotation.SuppressLint
import android.app.Activity
import android.widget.TextView
import app.device.DeviceInfo
import app.font.TextureFontManager
import kotlin.math.floor
import layout.LayoutAlgorithm
import app.config2.DensityBuckets
import app.config2.Dispatcher
import rs.lib.gl.ui.LayoutContainer
import rs.lib.gl.ui.SkinButton
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.task2.GroupTask
import rs.lib.task2.TaskEvent
import yo.lib.gl.stage.YoGLSurfaceView
import yo.lib.mp.gl.core.CoreGlView

@SuppressLint("ObsoleteSdkInt")
abstract class SimpleYoGlView(activity: Activity) : YoGLSurfaceView(activity) {
    private lateinit var glPreloadTask: GroupTask
    protected var monitorTextView: TextView? = null
    protected var isGlPreloaded: Boolean = false
    protected var lastFps: Int = 0
    protected var lastDrawCount: Int = 0
    protected var lastTotalQuadCount: Int = 0
    private lateinit var buttonContainer: LayoutContainer
    protected var uiAtlasTask: TextureAtlasLoadTask? = null
    protected val charArray: CharArray = CharArray(128)

    /**
     * The view registers this on stage resize only after a successful preload, so each resize runs
     * layout on a fully built HUD.
     */
    private val onResize: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(o: Any?) {
            layout()
        }
    }

    /**
     * The tap is re-posted to the main-thread dispatcher, so subclasses handle the A and B actions
     * there and not in the tap callback.
     */
    private val onAAction: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(b: Event) {
            Dispatcher.getMainThread().post { doAAction() }
        }
    }

    private val onBAction: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(b: Event) {
            Dispatcher.getMainThread().post { doBAction() }
        }
    }

    /**
     * The group is created and given its finish callback before subclasses add tasks and before it
     * starts, so every added load is counted toward one finish event.
     */
    override fun doGlSurfaceCreated() {
        glPreloadTask = GroupTask()
        renderer.frameEvent.addFunction { onDrawFrame(it) }
        glPreloadTask.setName("glPreload")
        glPreloadTask.setOnFinishCallbackFun { onGlPreloadFinish(it) }
        this.doGlSurfaceCreated(this.glPreloadTask)
        glPreloadTask.start()
    }

    /**
     * Subclasses add their load tasks here, for example through preloadXhdpiUiAtlasTask; anything
     * added after start() is not part of this setup.
     */
    protected abstract fun doGlSurfaceCreated(glPreloadTask: GroupTask)

    /**
     * Runs once per renderer frame and stores fps, total frames and average frame time in the
     * last* fields that the monitor formatters read.
     */
    private fun onDrawFrame(o: Any?) {
        doDrawFrame()
        this.lastFps = renderer.fps
        this.lastDrawCount = renderer.getTotalFrames()
        this.lastTotalQuadCount = renderer.getAverageFrameTime()
        // Android views may only be touched on the main thread, so the text is built and set in
        // work queued there, through the shared charArray.
        if (monitorTextView != null) {
            Dispatcher.getMainThread().enqueue {
                val sb = doFormatMonitor()
                var i = 0
                val n = sb.length
                while (i < n) {
                    charArray[i] = sb[i]
                    i++
                }
                monitorTextView?.setText(charArray, 0, sb.length)
            }
        }
    }

    protected open fun doDrawFrame() {
    }

    /**
     * A failed or cancelled group returns early, so isGlPreloaded stays false and doDispose skips
     * removing a resize listener that was never added.
     */
    private fun onGlPreloadFinish(e: TaskEvent) {
        if (!e.getTask().isSuccess) {
            return
        }
        this.isGlPreloaded = true
        val uiAtlasTask = this.uiAtlasTask
        if (uiAtlasTask != null) {
            // The atlas must be stored on the thread's CoreGlView before SimpleTheme is built
            // below, because that constructor reads it and throws if it is null.
            CoreGlView.getThreadInstance().uiAtlas = checkNotNull(uiAtlasTask.atlas)
            val atlas = uiAtlasTask.atlas ?: throw IllegalStateException("Required value was null.")
            (stage.fontManager as TextureFontManager).initFromAtlas(atlas)
            val uiManager = stage.uiManager
            // The UI mode is detected and applied to the manager before the theme is built.
            DeviceInfo.uiMode = DeviceInfo.detectUiMode(this.getContext())
            uiManager.setMode(DeviceInfo.uiMode)
            uiManager.fontStyles = SimpleTheme(uiManager)
            val hudContainer = this.doCreateHud()
            stage.addChild(hudContainer)
        }
        // Without a UI atlas task, no HUD is built and buttonContainer stays uninitialised;
        // doLayout guards this case by checking uiAtlasTask.
        doGlPreloadFinish()
        this.layout()
        stage.onResize.add(this.onResize)
    }

    protected open fun doGlPreloadFinish() {
    }

    /**
     * Must be called from doGlSurfaceCreated(GroupTask) so that the atlas load joins the group
     * before it starts.
     */
    protected fun preloadXhdpiUiAtlasTask(glPreloadTask: GroupTask) {
        val uiAtlasTask = TextureAtlasLoadTask(renderer, "ui", 2)
        uiAtlasTask.dpiId = 3
        // Extra height is the density scale for the same id times 512; a scale of 2 gives 1024.
        uiAtlasTask.extraHeight = (DensityBuckets.instance.scaleFor(3) * 512).toInt()
        glPreloadTask.add(uiAtlasTask)
        this.uiAtlasTask = uiAtlasTask
    }

    /**
     * The isInitialized check covers disposal before any GL surface was created.
     */
    override fun doDispose() {
        if (this::glPreloadTask.isInitialized) {
            if (this.glPreloadTask.isRunning) {
                this.glPreloadTask.cancel()
            }
        }
        if (this.isGlPreloaded) {
            stage.onResize.remove(this.onResize)
        }
        super.doDispose()
    }

    protected open fun doAAction() {
    }

    protected open fun doBAction() {
    }

    /**
     * Memory values are whole JVM heap figures in MB, truncated to two decimals by floor(x * 100)
     * / 100; for example, 12.3456 becomes 12.34.
     */
    protected fun fullFormatMonitor(): StringBuilder {
        val sb = StringBuilder()
        sb.setLength(0)

        sb.append("FPS: ")
        sb.append(this.lastFps)
        sb.append(("\n"))

        sb.append("Draw count: ")
        sb.append(this.lastDrawCount)
        sb.append(("\n"))

        sb.append("Quad count: ")
        sb.append(this.lastTotalQuadCount)
        sb.append(("\n"))

        val totalMemMb = Runtime.getRuntime().totalMemory() / 1048576.0
        val freeMemMb = Runtime.getRuntime().freeMemory() / 1048576.0
        val maxMemMb = Runtime.getRuntime().maxMemory() / 1048576.0
        sb.append("Memory: ").append(floor((totalMemMb - freeMemMb) * 100) / 100)
            .append("/").append(floor(maxMemMb * 100) / 100).append(" MB")
        sb.append("\n")
        sb.append("\n")

        sb.append("App Texture Manager: ")
            .append("" + renderer.getUsedMemoryMb())
            .append(" MB")
        sb.append("\n")
        // The total is the renderer's used MB plus the JVM's total memory floored to whole MB,
        // then truncated to two decimals.
        sb.append("Total: ")
            .append(floor((renderer.getUsedMemoryMb() + floor(Runtime.getRuntime().totalMemory() / 1048576.0)) * 100) / 100)
            .append(" MB")

        return sb
    }

    /**
     * This is the short form of the monitor text, with FPS and memory only; subclasses may
     * override it to show more.
     */
    protected open fun doFormatMonitor(): StringBuilder {
        val sb = StringBuilder()
        sb.setLength(0)

        sb.append("FPS: ")
        sb.append(this.lastFps)
        sb.append(("\n"))

        val totalMemMb = Runtime.getRuntime().totalMemory() / 1048576.0
        val freeMemMb = Runtime.getRuntime().freeMemory() / 1048576.0
        val maxMemMb = Runtime.getRuntime().maxMemory() / 1048576.0
        sb.append("Memory: ").append(floor((totalMemMb - freeMemMb) * 100) / 100)
        sb.append("/").append(floor(maxMemMb * 100) / 100).append(" MB")

        return sb
    }

    /**
     * Each button's tap listener only posts to the main thread, so a tap never calls doAAction or
     * doBAction on the thread that delivered the tap.
     */
    protected fun fillABButtons(buttonContainer: LayoutContainer) {
        val aButton = SkinButton()
        aButton.init()
        aButton.tapped.add(this.onAAction)
        aButton.setText("A")
        buttonContainer.addChild(aButton)

        val bButton = SkinButton()
        bButton.init()
        bButton.tapped.add(this.onBAction)
        bButton.setText("B")
        buttonContainer.addChild(bButton)
    }

    private fun doCreateHud(): DisplayObjectContainer {
        val buttonContainer = this.doCreateButtonContainer()
        this.buttonContainer = buttonContainer
        return buttonContainer
    }

    /**
     * The gap between buttons scales with the UI; at scale 2 it is 16.
     */
    private fun doCreateButtonContainer(): LayoutContainer {
        val scale = this.stage.uiManager.scale
        val algorithm = LayoutAlgorithm()
        algorithm.setGap(8 * scale)
        val container = LayoutContainer(algorithm)

        doFillButtons(container)

        return container
    }

    private fun doFillButtons(buttonContainer: LayoutContainer) {
    }

    protected open fun doLayout() {
        // The early return avoids touching the lateinit buttonContainer, which is only built when
        // a UI atlas task was loaded.
        if (this.uiAtlasTask == null) {
            return
        }

        val scale = this.stage.uiManager.scale
        val margin = 8 * scale

        // Size buttons
        this.buttonContainer.apply()

        // Place them
        buttonContainer.setX(this.stage.width - this.buttonContainer.getWidth() - margin)
        // This pins the container to the top-right corner; with a stage width of 1080, a container
        // width of 200 and scale 2 (margin 16), x is 864 and y is 16.
        buttonContainer.setY(margin)
    }

    /**
     * This is the single entry point for both the post-preload layout and the resize listener.
     */
    private fun layout() {
        doLayout()
    }
}
