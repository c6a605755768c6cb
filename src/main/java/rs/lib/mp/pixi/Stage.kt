/*
 * A root container that registers itself as the stage of the thread that creates it. Code on that
 * thread finds it through the companion lookups until doDispose unregisters it. It tracks surface
 * size and orientation, announcing changes through onResize, and fires onHalfDayTick from a timer
 * started at construction. Its interaction, box, font and widget managers are built lazily through
 * overridable factory methods.
 */
package rs.lib.mp.pixi

import app.config2.Dispatcher
import events.EventSource
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.BoxManager
import app.datetime.PeriodicTimer
import app.host2.WidgetHost

open class Stage(renderer: AbstractRenderer) : DisplayObjectContainer() {
    var renderer: AbstractRenderer = renderer
    @JvmField
    var onResize: EventDispatcher<Any?> = EventDispatcher()
    /**
     * Captured at construction; it is the registry key, so the companion lookups return this stage
     * only on this thread.
     */
    val threadId: Long = Dispatcher.currentThreadId()
    fun interface Builder {
        fun create(renderer: AbstractRenderer): Stage
    }

    private val tickHalfDay: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            onHalfDayTick.dispatch(null)
        }
    }

    var v: FloatArray = ColorUtils.identity()
    var v1: FloatArray = ColorUtils.identity()
    var v2: FloatArray = ColorUtils.identity()
    /**
     * A scratch color transform shared by the objects of this stage.
     */
    val mainColorTransform: FloatArray = ColorUtils.identity()
    var width = 0
        private set
    var height = 0
        private set
    var isPortraitOrientation: Boolean = false
    var onKey: EventDispatcher<Any?> = EventDispatcher()
    var onHalfDayTick: EventDispatcher<Any?> = EventDispatcher()

    val backgroundColor = floatArrayOf(0f, 0f, 0f)
    /**
     * Created on first read by the matching doCreate method, which subclasses may override.
     */
    val interactionManager: PointerDispatcher by lazy {
        doCreateInteractionManager()
    }
    val boxManager: BoxManager by lazy {
        doCreateRsBoxManager()
    }
    val fontManager: EventSource by lazy {
        doCreateFontManager()
    }
    val uiManager: WidgetHost by lazy {
        doCreateUiManager()
    }
    private val halfDayTimer: PeriodicTimer

    // 1 = portrait, 2 = landscape
    val orientation: Int
        get() = if (isPortraitOrientation) 1 else 2

    companion object {
        /**
         * Holds one stage per thread id; constructing a second stage on the same thread replaces
         * the first entry.
         */
        private val ourThreadToInstance: MutableMap<Long, Stage> = HashMap<Long, Stage>()
        fun getInstance(): Stage {
            val id = Dispatcher.currentThreadId()
            // Throws IllegalStateException when the calling thread has no stage; the current
            // property returns null instead.
            return ourThreadToInstance.get(id) ?: error("Required value was null.")
        }

        fun getThreadInstance(): Stage = getInstance()

        fun instance(): Stage = getInstance()

        fun current(): Stage = getInstance()

        /**
         * The stage of the calling thread, null when there is none.
         */
        val current: Stage?
            get() = ourThreadToInstance.get(Dispatcher.currentThreadId())

        fun hasInstance(): Boolean {
            val id = Dispatcher.currentThreadId()
            return ourThreadToInstance.get(id) != null
        }

        /**
         * GL objects may be disposed only on a thread that has a stage (its GL thread).
         */
        fun isDisposeAllowed(): Boolean = hasInstance()
    }

    init {
        ourThreadToInstance[threadId] = this
        // The stage is its own stage root, so the container's addChild passes this stage to each
        // child.
        stage = this
        // half a day in milliseconds
        this.halfDayTimer = PeriodicTimer(43200000L)
        this.halfDayTimer.event.add2(this.tickHalfDay)
        this.halfDayTimer.start()
        this.isInteractive = true
    }

    /**
     * Attaches the child to this stage after the container's own attach steps.
     */
    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        child.setStageRoot(this)
    }

    override fun addChildAt(child: DisplayObject, index: Int) {
        super.addChildAt(child, index)
        child.setStageRoot(this)
    }

    open fun doCreateFontManager(): EventSource {
        return EventSource()
    }

    open fun doCreateInteractionManager(): PointerDispatcher {
        return PointerDispatcher(this)
    }

    open fun doCreateRsBoxManager(): BoxManager {
        return BoxManager(this)
    }

    open fun doCreateUiManager(): WidgetHost {
        return WidgetHost(this)
    }

    /**
     * Reading the lazy managers here creates any that were never used, just before they are
     * disposed or stopped.
     */
    override fun doDispose() {
        ourThreadToInstance.remove(threadId)
        this.fontManager.dispose()
        this.uiManager.dispose()
        this.boxManager.stop()
        this.halfDayTimer.event.remove3(this.tickHalfDay)
        this.halfDayTimer.stop()
    }

    fun handleTouchEvent(rsEvent: PixiEvent, time: Long) {
        this.interactionManager.handleEvent(rsEvent, time)
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        child.setStageRoot(null)
    }

    fun setBackgroundColor(color: Int) {
        // Takes the low 24 bits as RGB and ignores any alpha byte: 0xFF8000 gives 1.0, about 0.502
        // and 0.0.
        backgroundColor[0] = ((color and 0xFF0000) ushr 16) / 255f
        backgroundColor[1] = ((color and 0xFF00) ushr 8) / 255f
        backgroundColor[2] = (color and 0xFF) / 255f
    }

    fun setSize(width: Int, height: Int) {
        // An unchanged size returns early, so onResize fires only on a real change. A square
        // counts as portrait: 600 by 600 gives orientation 1, while 800 by 600 gives 2.
        if (this.width == width && this.height == height) {
            return
        }
        this.width = width
        this.height = height
        isPortraitOrientation = width <= height
        onResize.dispatch(null)
    }

    /**
     * Unlike the container, this skips super.updateTransform, so only the children's transforms
     * are updated.
     */
    override fun updateTransform() {
        for (i in 0..<children.size) {
            children[i].updateTransform()
        }
    }
}
