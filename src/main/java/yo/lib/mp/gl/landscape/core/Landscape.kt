/*
 * A display container for one landscape scene: it owns a root part holding a "views" part, keeps
 * the current view inside that part, and takes the scene through init, attach, detach and dispose.
 * init() must run before attach(), because attach() reads the lateinit context and the stage that
 * init() sets. While attached, info changes, context changes and the stage's half-day tick are
 * forwarded to subclass hooks and to the root part. Failed content-load tasks are kept so they can
 * be retried later, and a counter tracks season loads that are still running.
 */
package yo.lib.mp.gl.landscape.core

import app.landscape4.LandscapeContext
import app.landscape4.LandscapeDelta
import app.math.MathUtils
import app.interpolator.PrecipBox
import app.gl.PerspectiveHelper
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.AbstractRenderer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Matrix2
import rs.lib.task2.CompositeTask
import rs.lib.task2.Task2
import rs.lib.task2.TaskEvent
import app.config2.AppState
import app.config2.Log2
import runtime.mainThreadController
import app.sky.ClassicSkyLandscape
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoDelta

open class Landscape : rs.lib.mp.pixi.DisplayObjectContainer() {
    lateinit var context: LandscapeContext
    var info: LandscapeInfo? = null
        set(value) {
            field = value
            threadController.checkThread()
        }

    var climateId: String? = null
    @JvmField
    var assetsDir: String? = null

    var isInitialised = false
        private set

    var onInit = EventDispatcher<Event>()
    @JvmField
    val onHostEvent = EventDispatcher<Event>()
    @JvmField
    val onSeasonLoadFinish = EventDispatcher<Event>()
    @JvmField
    val onViewChange = EventDispatcher<Event>()
    @JvmField
    val onPlayChange = EventDispatcher<Any>()
    @JvmField
    val onTransformChange = EventDispatcher<Any>()
    private var _view: LandscapeView? = null
    var isAttached = false

    var view: LandscapeView
        get() {
            // Throws until a view has been assigned, and so do the properties that read through it
            // (width, height, skyPart, projector and others).
            return _view ?: throw IllegalStateException("Required value was null.")
        }
        set(value) {
            val old = this._view
            // Assigning the same instance does nothing, so no duplicate listener is added and
            // onViewChange is not fired.
            if (old === value) return
            if (old != null) {
                viewContainerPart.remove(old)
                old.onTransformChange.remove(onViewTransformChange)
            }
            // The view is added only if it is not already a child, which avoids adding it twice;
            // the old view has already been removed and unsubscribed above.
            if (viewContainerPart !== value.parent) {
                viewContainerPart.add(value)
            }
            value.onTransformChange.add(onViewTransformChange)
            this._view = value
            onViewChange.dispatch(null)
        }

    val yostage: YoStage
        get() = stage as YoStage

    val hasProjector: Boolean
        get() = view.hasProjector

    val landPart
        get() = view.landPart

    val assetsTextureDir: String?
        get() = assetsDir
    /**
     * Holds an Exception created in the init block, so it records the stack at the moment the
     * landscape was constructed.
     */
    var constructionStack: Exception?

    var isPlay: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            // The flag is always stored, but it is passed to rootPart only after init and before
            // dispose. init() does not apply it, so a value set earlier reaches rootPart only
            // through a later change.
            if (isInitialised && !isDisposed) {
                rootPart.setPlay(value)
                doPlayChange(value)
                onPlayChange.dispatch(null)
            }
        }

    val skyPart: ClassicSkyLandscape
        get() = view.skyPart

    val skyHorizonLevel: Int
        get() = view.skyHorizonLevel

    private var precipiBox: PrecipBox? = null

    var projector: PerspectiveHelper
        get() = view.projector
        set(value) {
            view.projector = value
        }

    @JvmField
    val rootPart: LandscapeRootPart
    val viewContainerPart: LandscapePart

    val width: Int
        get() = view.width
    val height: Int
        get() {
            return view.height
        }

    /**
     * Stays at -1 until setViewport() receives a size with no zero in it.
     */
    var viewportWidth = -1
        protected set
    var viewportHeight = -1
        protected set

    /**
     * Content load task
     */
    val contentTask: CompositeTask
    /**
     * Holds failed content tasks until resumeContentTasks() retries them.
     */
    private var contentErrorEvents = ArrayList<TaskEvent>()

    val renderer: AbstractRenderer
        get() = checkNotNull(stage).renderer

    /**
     * Counts season loads that have started but not finished; it must never go below zero.
     */
    private var seasonLoadRequestCounter = 0

    protected var tempPoint = Matrix2()

    /**
     * Captures content error.
     * Puts content error into array to be able to retry if asked.
     */
    private val onContentError = object : rs.lib.mp.event.EventListener<Event> {
        override fun onEvent(event: Event?) {
            val m = event as TaskEvent
            contentErrorEvents.add(m)
            // The event is consumed, so the failure stays recorded here for a later retry.
            m.consume()
        }
    }

    init {
        isPlay = false

        // rootPart and viewContainerPart are created here, before any view can be assigned,
        // because the view setter adds the view to viewContainerPart.
        rootPart = LandscapeRootPart(this)
        viewContainerPart = LandscapePart("views")
        rootPart.add(viewContainerPart)
        name = "landscape"

        contentTask = CompositeTask()
        contentTask.setName("Landscape content watcher")
        // Set as a watcher, so tasks added through contentLoadTaskStart() are tracked, and their
        // errors reach onContentError.
        contentTask.setWatcher(true)
        contentTask.onErrorSignal.add(onContentError)

        constructionStack = Exception()
    }

    open protected fun doInit() {
    }
    open protected fun doDetach() {
        
    }
    open protected fun doAttach() {
        
    }
    open protected fun doAfterAttach() {
        
    }

    /**
     * Returns true if there are added unresumed (errored) content tasks.
     */
    fun haveContentTasks(): Boolean {
        return contentErrorEvents.size != 0
    }

    open protected fun doPlayChange(isPlay: Boolean) {
    }

    fun init(context: LandscapeContext, info: LandscapeInfo) {
        threadController.checkThread()
        // The flag is set before the hooks run, so isPlay changes made inside doInit() are already
        // forwarded to rootPart.
        isInitialised = true
        stage = context.stage
        this.context = context
        this.info = info
        assetsDir = info.getLocalPath()
        doInit()
        rootPart.init()
        this.onInit.dispatch(null)
        // The precipitation box is added to rootPart after its init and after onInit has fired;
        // detach() disposes it and attach() creates it again.
        precipiBox = PrecipBox(context)
        rootPart.add(precipiBox!!)
    }

    @JvmOverloads
    fun attach(info: LandscapeInfo? = null) {
        isAttached = true
        doAttach()
        // Creates the box again after a detach(). Before init() there is no context to build it
        // from, so nothing is created.
        if (isInitialised && precipiBox == null) {
            precipiBox = PrecipBox(context)
            rootPart.add(precipiBox!!)
        }
        rootPart.attach()
        doAfterAttach()
        // With a null argument the current info is not subscribed, so its changes go unobserved
        // during this attach.
        if (info != null) {
            this.info = info
            info.onChange.add(onInfoChange)
        }
        context.onChange.add(onLandscapeContextChange)
        checkNotNull(stage).onHalfDayTick.add(onHalfDayTick)
    }

    fun detach() {
        isAttached = false
        // Listeners are removed in the reverse order of attach(). precipiBox is disposed here and
        // created again in attach().
        checkNotNull(stage).onHalfDayTick.remove(onHalfDayTick)
        context.onChange.remove(onLandscapeContextChange)
        info?.onChange?.remove(onInfoChange)
        precipiBox?.dispose()
        precipiBox = null
        rootPart.detach()
        doDetach()
    }

    override fun doDispose() {
        contentTask.onErrorSignal.remove(onContentError)
        val t = info?.threadController
        // info is disposed here only when its thread controller is not the main-thread controller.
        if (t != mainThreadController()) info?.dispose()
        super.doDispose()
    }
    override fun doBeforeChildrenDispose() {
        rootPart.dispose()
    }

    fun createPreloadTask(): Task2 {
        val task = CompositeTask()
        task.setName("Landscape preload, landscape=$this")
        // Subclass contributions are added first, then rootPart's composite preload task, if it
        // returns one.
        doContributePreloadTask(task)
        this.rootPart.requestCompositePreloadTask()?.let { task.add(it) }
        return task
    }

    fun dispatchHostEvent(event: LandscapeHostEvent?) {
        onHostEvent.dispatch(event)
    }

    open protected fun doContributePreloadTask(parent: CompositeTask) {
    }
    fun layout() {
        rootPart.layout()
    }
    fun opened() {
        rootPart.opened()
    }
    fun requestInfo(): LandscapeInfo {
        return info ?: throw IllegalStateException("Required value was null.")
    }

    fun setViewport(viewportWidth: Int, viewportHeight: Int) {
        // An unchanged size returns at once. A size with a zero in it, such as (800, 0), is only
        // logged and the previous viewport is kept.
        if (MathUtils.isEqual(this.viewportWidth, viewportWidth) && MathUtils.isEqual(this.viewportHeight, viewportHeight)) return
        if (viewportWidth != 0 && viewportHeight != 0) {
            this.viewportWidth = viewportWidth
            this.viewportHeight = viewportHeight
            layout()
            return
        }
        Log2.i("Landscape.setViewWidth(), unexpected input, viewportWidth=$viewportWidth, viewportHeight=$viewportHeight")
    }

    /**
     * Resumes content load tasks those were errored
     */
    fun resumeContentTasks(forced: Boolean, silent: Boolean) {
        if (contentErrorEvents.size == 0) return
        val events = contentErrorEvents
        // The list is swapped before retrying, so a retry that fails again is recorded in the
        // fresh list instead of the one being iterated.
        contentErrorEvents = ArrayList()
        for (e in events) {
            e?.errorRetryCallback?.retry(forced, silent)
        }
    }

    /**
     * Sends a special event to the root part of the landscape.
     */
    fun specialEvent(eventName: String?) {
        rootPart.specialEvent(eventName)
    }

    open fun setupScreenshot(shotId: String, callback: Runnable) {

    }

    open fun setupVideoCapture(trackId: String) {

    }

    fun notifyOnSeasonLoadStart() {
        seasonLoadRequestCounter++
    }

    fun notifyOnSeasonLoadFinish() {
        // Example: two starts bring the counter to 2; the first finish leaves 1 and sends no
        // event, and the second reaches 0 and fires onSeasonLoadFinish. A third finish would
        // throw.
        seasonLoadRequestCounter--
        if (seasonLoadRequestCounter < 0) throw RuntimeException("\n    seasonLoadRequestCounter < 0, log...\n    ${AppState.label}\n    ".trimIndent())
        if (seasonLoadRequestCounter == 0) {
            onSeasonLoadFinish.dispatch(null)
        }
    }

    fun isSeasonLoading(): Boolean {
        return seasonLoadRequestCounter != 0
    }

    fun contentLoadTaskStart(task: Task2) {
        this.threadController.checkThread()
        contentTask.add(task)
    }

    /**
     * Inserts [mc] before the first visible child whose distance is less than [targetDistance].
     */
    fun nestAtDistance(parent: DisplayObjectContainer, mc: DisplayObject, targetDistance: Float) {
        // Example with children at distances [10 visible, 8 hidden, 5 visible] and a target of 7:
        // i=0 gives index 1, the hidden child at i=1 gives index 2, and at i=2 the value 5 < 7
        // breaks with index 2. If no child qualifies, index ends at size and mc is appended; an
        // empty parent gives index 0.
        var i = 0
        val size = parent.children.size
        var index = 0
        if (size > 0) {
            // find i-th child whose distance is less than the given one
            do {
                val next = i + 1
                val parentChild = parent.getChildAt(i)
                if (parentChild.isVisible) {
                    // pseudoZ, if set, overrides the child distance
                    var distance = parentChild.distance
                    if (!parentChild.pseudoZ.isNaN()) {
                        // Reading hasProjector goes through view, so this throws if no view has
                        // been assigned.
                        val scale = if (hasProjector) projector.scale else 1f
                        distance = parentChild.pseudoZ / scale
                    }
                    if (distance < targetDistance) {
                        index = i
                        break
                    }
                }

                index = i + 1
                i = next
            } while (next < size)
        }

        parent.addChildAt(mc, index)
    }

    open protected fun doInfoChange(delta: LandscapeInfoDelta) {
    }
    open protected fun doLandscapeContextChange() {

    }
    private val onViewTransformChange = object : rs.lib.mp.event.EventListener<Event> {
        override fun onEvent(event: Event?) {
            onTransformChange.dispatch(null)
        }
    }
    private val onInfoChange = object : rs.lib.mp.event.EventListener<Event> {
        override fun onEvent(event: Event?) {
            val delta = (event as DeltaEvent).value as LandscapeInfoDelta
            // The subclass hook runs at once, while layout is posted to the thread controller and
            // happens only for a delta that marks all fields changed.
            doInfoChange(delta)
            threadController.post {
                if (delta.all) {
                    layout()
                }
            }
        }
    }
    private val onLandscapeContextChange = object : rs.lib.mp.event.EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent?) {
            val delta = (event as DeltaEvent).value as LandscapeDelta
            // The subclass hook runs before rootPart sees the delta.
            doLandscapeContextChange()
            rootPart.landscapeContextChange(delta)
        }
    }
    /**
     * On stage halfDayTick
     */
    private val onHalfDayTick = object : rs.lib.mp.event.EventListener<Any?> {
        override fun onEvent(event: Any?) {
            rootPart.halfDayTick()
        }
    }

    /**
     * Maps a rectangle in the landscape's own coordinates (those of its view) to stage coordinates.
     */
    override fun rectLocalToGlobal(rect: rs.lib.mp.pixi.Rectangle, out: rs.lib.mp.pixi.Rectangle): rs.lib.mp.pixi.Rectangle {
        // Delegates to the view's container, so a view must be assigned.
        return view.container.rectLocalToGlobal(rect, out)
    }

    companion object {
        /**
         * Global switches shared by every landscape instance.
         */
        var DISABLE_SMOKE = false

        /**
         * Lite mode leaves out optional decoration such as house smoke; off by default.
         */
        var liteMode = false

        fun isLiteMode(): Boolean = liteMode
        const val DEFAULT_FLASH_SCALE = 1.3333334F
        const val OPEN_TIMEOUT_MS: Long = 2000
    }
}
