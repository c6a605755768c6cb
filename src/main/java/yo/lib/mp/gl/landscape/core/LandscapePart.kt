/*
 * Builds a tree of landscape parts, binds each part to a display object, and drives every part
 * through init, start, attach, detach and dispose. init() passes the landscape and context down
 * the tree and creates preload tasks. start() and attach() find each part's display object by path
 * in the parent's container, or create one, and then recurse into children that are visible and
 * preloaded. Parallax placement adds view projection shifts to the location captured at attach
 * time, using a distance the part inherits from its ancestors and caches. Context changes, ticks,
 * play state and layout are passed down recursively, and subclasses hook in through the empty do*
 * methods.
 */
package yo.lib.mp.gl.landscape.core

import app.config2.ErrorReporter
import app.config2.Log2
import app.math.MathUtils
import render.GlRenderer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayObjectUtils
import rs.lib.mp.pixi.Matrix2
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureQuad
import rs.lib.task2.CompositeTask
import rs.lib.task2.Task2
import rs.lib.task2.TimeoutTask
import app.landscape4.LandscapeContext
import app.landscape4.LandscapeDelta
import app.assets.AssetManager2
import yo.lib.mp.gl.core.CoreGlView

/**
 * The landscape argument may be null; init() then copies it from the parent, so such a part must
 * be added to a parent before init() runs.
 */
open class LandscapePart(
    landscape: Landscape?,
    @JvmField protected var path: String?,
    private val anchor: String? = null
) {
    /**
     * Called when the landscape part is going to be detached in order to allow listeners
     * free resources.
     */
    @JvmField
    val onDetach = EventDispatcher<Any?>()

    /**
     * Set by the constructor when a landscape is given, otherwise by init(). Reading it before
     * either has happened throws. The JvmName keeps the generated getter from clashing with
     * getLandscape().
     */
    @get:JvmName("landscapeValue")
    lateinit var landscape: Landscape
    /**
     * Assigned only in init(), from landscape.context. renderer and setDistanceColorTransform read
     * it, so they need init() to have run.
     */
    @get:JvmName("contextValue")
    lateinit var context: LandscapeContext

    fun getLandscape(): Landscape = landscape

    fun getContext(): LandscapeContext = context

    /**
     * Read from the landscape on every access, not stored.
     */
    @get:JvmName("yostageValue")
    val yostage: CoreGlView
        get() = landscape.yostage

    fun getYostage(): CoreGlView = yostage

    /**
     * checkNotNull throws IllegalStateException when the landscape has no stage yet.
     */
    @get:JvmName("stageValue")
    val stage: Stage
        get() = checkNotNull(landscape.stage)

    fun getStage(): Stage = stage

    /**
     * Throws when the landscape context has no sound manager.
     */
    val soundManager: AssetManager2
        get() = checkNotNull(landscape.context.soundManager)

    /**
     * Resolved once from the parent chain on first read and then kept. Subclasses may override it
     * to supply their own view.
     */
    open val viewOrNull: LandscapeView? by lazy { parent?.viewOrNull }

    /**
     * Throws when no view is found up the chain.
     */
    val view: LandscapeView by lazy { checkNotNull(viewOrNull) }

    /**
     * Throws ClassCastException when the context renderer is not a GlRenderer.
     */
    val renderer: GlRenderer
        get() = context.renderer as GlRenderer

    /**
     * When true and the display object found by path is not a container, doAttachDob wraps it in a
     * new container.
     */
    @JvmField
    var wantContainer = false

    /**
     * List order is the order used for attaching, starting, layout and event dispatch.
     */
    @JvmField
    var children = ArrayList<LandscapePart>()
    @JvmField
    var parent: LandscapePart? = null

    /**
     * When false, getContainer returns only customContainer, and attach() skips doContentAttach
     * and attachChildren.
     */
    @JvmField
    protected var isAutoContentContainer = true

    @JvmField
    var name: String? = null

    /**
     * Non-null only while attached; detachDob clears it.
     */
    @JvmField
    var dob: DisplayObject? = null

    /**
     * Kept across detach, so a reattach reuses the same object. Only this object is removed from
     * the stage by doDetachDob.
     */
    @JvmField
    protected var createdDob: DisplayObject? = null

    @JvmField
    protected var customContainer: DisplayObjectContainer? = null

    /**
     * Position of dob at attach time. Parallax shifts are added to it, and detachDob writes it
     * back.
     */
    private var initialLocation: Matrix2? = null

    /**
     * Created in init() and set back to null when it finishes. While it exists without success,
     * the part is not attached.
     */
    protected var preloadTask: Task2? = null
    /**
     * -1 means the preload task is returned without a timeout wrapper.
     */
    protected var preloadTaskTimeoutMs = -1L

    @JvmField
    var isAttached = false

    @JvmField
    var isStarted: Boolean = false

    @JvmField
    var isDisposed: Boolean = false

    private var isInitialized = false

    /**
     * If true, this part does not have sprite and is an empty node
     */
    var isEmpty = false
        private set

    /**
     * The value is stored even before attach, and converted to distance once pixelsPerMeter is
     * known. Example: pseudoZ 600 with 3 pixels per meter gives distance 200.
     */
    var pseudoZ: Float
        get() = pseudoZ2
        set(value) {
            pseudoZ2 = value
            if (!isAttached) return

            val pool = view.projector.pixelsPerMeter
            // A NaN scale would make distance NaN, so the setter fails instead of storing it.
            if (pool.isNaN()) {
                throw IllegalStateException("LandscapePart.set-pseudoZ(), pixelsPerMeter is null, path=${path}")
            }

            distance = pseudoZ2 / pool
        }

    /**
     * Distance to viewer in meters
     */
    open var distance = Float.NaN
        set(value) {
            if (MathUtils.equalsNaNAware(field, value)) return
            field = value
        }

    /**
     * x, y in parallax vector space
     */
    @JvmField
    var vectorX = Float.NaN
    @JvmField
    var vectorY = Float.NaN

    /**
     * Pseudo Z set manually, converted to [distance] when the part is attached
     */
    private var pseudoZ2 = Float.NaN

    /**
     * Showing a part attaches it only when its parent is attached and its preload has succeeded;
     * otherwise the preload listener or the parent's attach does it later. Hiding a part detaches
     * it and also hides the model object at its path, which stays in the parent's container.
     */
    var visible = true
        set(value) {
            if (field == value) return
            field = value

            if (value) {
                // Setting the value to true on a part without a parent throws.
                if (checkNotNull(parent).isAttached && isPreloaded()) {
                    attach()
                }
            } else if (isAttached) {
                detach()
                hideStageDob()
            }
        }

    /**
     * A part with no pending preload task counts as preloaded.
     */
    protected fun isPreloaded() = preloadTask?.isSuccess ?: true

    /**
     * Collects this part's preload task together with those of all descendants. Example: own task
     * A, with children returning B and null, gives a CompositeTask of [A, B]. When no child
     * returns a task, the part's own task is returned as is, or null.
     */
    fun requestCompositePreloadTask(): Task2? {
        var task = preloadTask

        val n = this.children.size
        var c: CompositeTask? = null
        for (i in 0 until n) {
            val child = this.children[i]
            val leaf = child.requestCompositePreloadTask()
            if (leaf == null) continue
            if (c == null) {
                c = CompositeTask()
                c.name = "LandscapePart.requestCompositePreloadTask(), c, LandscapePart=$this"
                if (task != null) c.add(task)
                task = c
            }

            c.add(leaf)
        }

        // Only the outermost task is wrapped, so a timeout applies to the whole subtree's loading.
        if (preloadTaskTimeoutMs != -1L && task != null) {
            return TimeoutTask(preloadTaskTimeoutMs, task)
        } else {
            return task
        }
    }

    /**
     * Moves the child out of its old parent, which detaches it there. An index of -1 appends. The
     * child is then brought to this part's lifecycle stage: init first, because it sets the
     * landscape and context that start and attach read, then start, then attach.
     */
    fun add(index: Int, child: LandscapePart) {
        val oldParent = child.parent
        oldParent?.remove(child)
        if (index != -1) {
            children.add(index, child)
        } else {
            children.add(child)
        }

        child.parent = this

        if (isInitialized && !child.isInitialized) {
            child.init()
        }
        if (isStarted && !child.isStarted) {
            child.start()
        }
        if (isAttached && !child.isAttached && child.isPreloaded()) {
            child.attach()
        }
    }

    /**
     * Appends at the end.
     */
    fun add(child: LandscapePart) = add(-1, child)

    open val vectorScale: Float
        get() = view.vectorScale


    /**
     * Returns container for the children. If no custom container set, part's DisplayObject will be used,
     * if no DisplayObject, parent's container will be used.
     */
    /**
     * The container for the children, read as a property (see getContainer()).
     */
    @get:JvmName("containerValue")
    val container: DisplayObjectContainer
        get() = getContainer()

    /**
     * Resolution order: customContainer, then this part's dob, then the parent's container,
     * recursing upward. A part with no display object therefore hands its children the nearest
     * ancestor's container. A non-container result throws.
     */
    fun getContainer(): DisplayObjectContainer {
        val container: DisplayObjectContainer?
        if (!isAutoContentContainer) {
            container = customContainer
            if (container == null) {
                // Tags the error report with the landscape id before throwing.
                ErrorReporter.set("landscape", landscape.info?.id)
                throw IllegalStateException("container is null unexpectedly, this=$this")
            }

            return container
        }

        var dob = customContainer ?: dob
        if (dob == null) {
            dob = checkNotNull(parent).getContainer()
        }
        container = dob as? DisplayObjectContainer ?: throw IllegalStateException()

        return container
    }

    /**
     * Walks up until some part has a custom container. A parent of null throws unless an override
     * ends the walk first.
     */
    open val hasCustomContainer: Boolean
        get() = customContainer != null || checkNotNull(parent).hasCustomContainer

    /**
     * Cached result of isParallaxSetInDescendant, valid once the matching flag is set.
     */
    private var _isParallaxSetInDescendant = false
    private var isParallaxSetInDescendantValid = false

    open val isPlay: Boolean
        get() = landscape.isPlay

    /**
     * Height of dob at attach time, used as the base for the vertical scale in doReflectParallax.
     */
    private var initialHeight = 0f

    /**
     * Direct vertical parallax distance. Used for the vertical shift instead of the parallax distance if set
     */
    @JvmField
    protected var yParallaxDistance = Float.NaN

    /**
     * Direct near parallax distance. Used to calculate vertical scale.
     */
    private var nearParallaxDistance = Float.NaN

    /**
     * Cached result of requestDobParallaxDistance. resetDobParallaxDistance clears it.
     */
    private var dobParallaxDistance = Float.NaN
    private var isDobParallaxDistanceValid = false

    /**
     * Changing the value clears the cached inherited distance for this part and for the
     * descendants that inherit from it.
     */
    open var parallaxDistance = Float.NaN
        set(value) {
            if (field == value) return
            field = value
            resetDobParallaxDistance(this)
        }

    init {
        if (landscape != null) {
            this.landscape = landscape
        }
    }

    /**
     * No landscape here; init() takes it from the parent.
     */
    @JvmOverloads
    constructor(path: String? = null, anchor: String? = null) : this(null, path, anchor)

    protected open fun doInit() {
    }

    protected open fun doAttach() {
    }

    protected open fun doAfterAttach() {
    }

    /**
     * Visible children are attached only if they are detached and preloaded. Invisible children
     * get their model object hidden, because it sits in the container whether or not the part is
     * attached.
     */
    protected fun attachChildren() {
        val n = children.size
        for (i in 0 until n) {
            val child = children[i]
            if (child.visible) {
                if (!child.isAttached) {
                    if (child.isPreloaded()) child.attach()
                }
            } else {
                child.hideStageDob()
            }
        }
    }

    /**
     * Delegates up the tree until an override handles the key. A part without a parent throws.
     */
    open fun buildDobForKey(key: String?): DisplayObject? {
        return checkNotNull(parent).buildDobForKey(key)
    }

    /**
     * Attaches DisplayObject.
     * If dob already exists (as in Model) just adds it to the parent container,
     * if not, creates new DisplayObjectContainer (in [doCreateDob]) and adds it.
     */
    private fun attachDob() {
        // A second attach keeps the existing object and only logs.
        if (dob!=null) {
            Log2.i("LandscapePart.attachDob(), sprite is already attached, this=$this")
            return
        }
        doAttachDob()
    }

    /**
     * Looks up the dob by path in the parent container.
     * If dob does not exist, creates new one and adds it to the parent container.
     */
    protected open fun doAttachDob() {
        // A part without a path gets no display object. Only the first slash splits the path:
        // "a/b/c" looks up "a" in the parent's container and then the name "b/c" inside it.
        val path = path ?: return

        var container = checkNotNull(parent?.getContainer())
        var name = path

        var index = path.indexOf("/")
        if (index!=-1) {
            name = path.substring(index+1)
            val parentPath = path.substring(0, index)
            val parentObject = DisplayObjectUtils.getChildByPath(container, parentPath)
            if (parentObject !is DisplayObjectContainer) {
                Log2.i("LandscapePart.doAttachDob(), parent is not container")
                return
            }
            container = parentObject
        }

        // isEmpty starts as "not found" and is refined below when the object exists.
        var dob = container.getChildByNameOrNull(name)
        isEmpty = dob == null
        val viewOrNull = this.viewOrNull
        // Without a projector the scale is 1, so pseudoZ equals distance.
        val pixelsPerMeter = if (viewOrNull != null && viewOrNull.hasProjector) viewOrNull.projector.pixelsPerMeter else 1f
        if (dob != null) {
            var isContainer = dob is DisplayObjectContainer

            // The wrapper takes over the position and name, and the original moves to 0,0 under
            // WRAPPED_CONTENT_NAME. Inserting the wrapper at the original index keeps the drawing
            // order.
            if (!isContainer && wantContainer) {
                val wrap = DisplayObjectContainer()
                wrap.x = dob.x
                wrap.y = dob.y
                wrap.name = dob.name
                if (isContainer) wrap.isInteractive = dob.isInteractive
                index = container.children.indexOf(dob)
                dob.x = 0f
                dob.y = 0f
                dob.name = WRAPPED_CONTENT_NAME
                wrap.addChild(dob)
                container.addChildAt(wrap, index)
                dob = wrap
            }

            // An empty container that is not a TextureQuad counts as an empty node.
            isEmpty = dob is DisplayObjectContainer && dob !is TextureQuad && dob.children.size == 0
            // The object may have been hidden earlier by hideStageDob while the part was
            // invisible.
            dob.visible = true
            // Example: distance 200 at 3 pixels per meter gives pseudoZ 600.
            if (!distance.isNaN()) dob.pseudoZ = distance * pixelsPerMeter
            this.dob = dob
        } else {
            // Reuses the object created on an earlier attach.
            var ob = createdDob
            if (ob == null) {
                ob = checkNotNull(doCreateDob())
                createdDob = ob
            }
            if (!distance.isNaN()) ob.pseudoZ = distance * pixelsPerMeter
            this.dob = ob

            if (!distance.isNaN()) ob.pseudoZ = distance * pixelsPerMeter

            // Vector coordinates are scaled into pixels. A NaN coordinate leaves that axis
            // unchanged.
            if (viewOrNull != null) {
                val vectorScale = viewOrNull.vectorScale
                if (!vectorX.isNaN()) ob.x = vectorX * vectorScale
                if (!vectorY.isNaN()) ob.y = vectorY * vectorScale
            }

            ob.name = name
            // ANCHOR_FIRST inserts at index 0; otherwise the object goes at the anchor's index.
            // When the anchor is missing the index is size-1, which places it before the current
            // last child.
            if (anchor != null) {
                if (anchor == ANCHOR_FIRST) {
                    index = 0
                } else {
                    val anchorObject = container.getChildByNameOrNull(anchor)
                    index = container.children.size-1
                    if (anchorObject == null) {
                        Log2.i("LandscapePart.doAttachDob(), anchor not found, path=${path}, anchor=${anchor}")
                    } else {
                        index = container.children.indexOf(anchorObject)
                        if (index == -1) {
                            Log2.i("LandscapePart, anchorIndex = -1, path=${path}, anchor=${anchor}")
                            index = container.children.size-1
                        }
                    }
                }
                container.addChildAt(ob, index)
            } else {
                container.addChild(ob)
            }
            dob = ob
        }

        // Captured after placement, so parallax shifts and detach restore start from the attached
        // position.
        setInitialLocation(dob.x, dob.y)
        initialHeight = DisplayObjectUtils.heightOf(checkNotNull(this.dob))
    }

    /**
     * This function creates DisplayObject if no DOB found in the model by landscape part path.
     */
    protected open fun doCreateDob(): DisplayObject? = DisplayObjectContainer()

    /**
     * Creates task that have to be executed before part attach (when part become visible).
     * Result of this task can be obtained by [Task2.isSuccess]
     */
    protected open fun doCreatePreloadTask(): Task2? = null

    protected open fun doDetach() {
    }

    /**
     * The loop runs over a copy, so changes to children during a detach don't change which parts
     * are visited.
     */
    protected fun detachChildren() {
        val n = children.size
        val array = ArrayList<LandscapePart>(n)
        for (i in 0 until n) array.add(children[i])
        for (i in 0 until n) {
            val part = array[i]
            if (part.isAttached) {
                part.detach()
            }
        }
    }

    /**
     * Removes DisplayObject from its parent if [createdDob] exists
     */
    protected open fun doDetachDob() {
        // Objects found in the model stay in their container; only ones this part created are
        // removed.
        createdDob?.let { ob -> ob.parent?.removeChild(ob) }
    }

    protected open fun doOpened() {
    }

    protected open fun doStart() {
    }

    /**
     * Starts this part only, without touching children or attachment.
     */
    private fun startShallow() {
        if (isStarted) {
            Log2.i("LandscapePart.startShallow(), second time call")
            return;
        }
        doStart()
        isStarted = true
    }

    /**
     * Throws when the part has no parent. If the parent is already attached, a visible part
     * attaches itself here, while children attach through their own start() calls. doAfterAttach
     * runs only after every child has started.
     */
    fun start() {
        if (isStarted) {
            Log2.i("LandscapePart.start(), second time call")
            return
        }
        startShallow()
        val parent = checkNotNull(parent)
        if (parent.isAttached) {
            if (visible) {
                attachShallow()
                doContentAttach()
            } else {
                hideStageDob()
            }
        }

        val n = children.size
        for (i in 0 until n) {
            val child = children[i]
            if (child.isStarted) continue
            child.start()
        }
        if (parent.isAttached) {
            doAfterAttach()
        }
    }

    /**
     * Example: initial location (10, 20) and shift (5, -2) give (15, 18). With initialHeight 100
     * and a near shift of -12, scaleY = (-12 - (-2) + 100) / 100 = 0.9.
     */
    protected open fun doReflectParallax() {
        val dob = this.dob ?: return

        val distance = requestDobParallaxDistance()
        var p = view.projectShiftAtDistance(distance)
        val location = initialLocation
        // Without a captured location, the shift alone becomes the position.
        if (location == null) {
            dob.x = p.x
            dob.y = p.y
            return
        }

        dob.x = location.x + p.x

        // The vertical position uses yParallaxDistance when it is set, and the horizontal distance
        // otherwise.
        if (!yParallaxDistance.isNaN()) {
            p = view.projectShiftAtDistance(yParallaxDistance)
        }
        dob.y = location.y + p.y

        // Keeps the vertical shift that was applied, as the baseline for the scale.
        val y = p.y
        if (!nearParallaxDistance.isNaN()) {
            p = view.projectShiftAtDistance(nearParallaxDistance)
            dob.scaleY = (p.y - y + initialHeight) / initialHeight
        }
    }

    /**
     * Calculates deep parallax distance.
     * For cases when parallaxDistance is not set for the part itself but given by its ancestors
     */
    protected fun requestDobParallaxDistance(): Float {
        // Returns the cached value when valid. Example: own NaN, parent NaN, grandparent 50 gives
        // 50. The root itself, or a chain that is NaN up to the root, gives NaN.
        if (isDobParallaxDistanceValid) return dobParallaxDistance

        val rootPart = landscape.rootPart
        if (this === rootPart) return Float.NaN

        var parallaxDistance = parallaxDistance
        var p: LandscapePart = this
        while (parallaxDistance.isNaN() && p !== rootPart) {
            p = checkNotNull(p.parent)
            parallaxDistance = p.parallaxDistance
        }

        dobParallaxDistance = parallaxDistance
        isDobParallaxDistanceValid = true
        return parallaxDistance
    }

    protected open fun doLandscapeContextChange(delta: LandscapeDelta) {
    }

    /**
     * Called on half day tick
     */
    protected open fun doHalfDayTick() {
    }

    /**
     * Detaches first, then disposes children, runs doDispose, and finally unlinks from the parent.
     */
    open fun dispose() {
        if (isAttached) {
            detach()
        }
        removeAll()
        doDispose()
        val parent = parent
        if (parent != null) {
            parent.remove(this)
            this.parent = null
        }

        isDisposed = true
    }

    protected open fun doDispose() {

    }

    protected open fun doContentAttach() {
    }

    protected open fun doContentDetach() {
    }

    /**
     * pseudoZ is turned into distance before attachDob, because doAttachDob reads distance.
     * isAttached is set before the hooks run.
     */
    private fun attachShallow() {
        if (isAttached) {
            Log2.i("LandscapePart.attachShallow(), second call")
            return
        }
        // The error is reported, but the attach goes on.
        if (this.parent == null) {
            val e = ErrorReporter
            e.set("this", this.toString())
            e.report(IllegalStateException("parent is null"))
        }
        if (!pseudoZ2.isNaN()) {
            distance = pseudoZ2 / view.projector.pixelsPerMeter
        }
        isAttached = true
        attachDob()
        doAttach()
        val n = children.size
        for (i in 0 until n) {
            val child = children[i]
            // Children are told of an opening that already happened before this attach.
            if (wasOpened) child.opened()
        }
    }

    /**
     * Puts the object back at its captured location, so a model object can be reattached without
     * parallax drift.
     */
    private fun detachDob() {
        val dob = checkNotNull(dob)
        doDetachDob()
        val location = initialLocation
        if (location != null) {
            dob.x = location.x
            dob.y = location.y
        }
        this.dob = null
    }

    /**
     * Set after the first opened() call, so that parts attached later are also notified.
     */
    protected var wasOpened = false

    /**
     * Notifies this part, then attached children recursively.
     */
    fun opened() {
        doOpened()
        for (child in children) {
            if (child.isAttached) {
                child.opened()
            }
        }
        wasOpened = true
    }

    /**
     * Starts the part if needed, then attaches this part, its content and its children (when auto
     * container), and ends with doAfterAttach and layout.
     */
    open fun attach() {
        if (parent == null) {
            val e = ErrorReporter
            e.set("this", toString())
            e.report(IllegalStateException("parent is null"))
        }
        if (!isStarted) {
            startShallow()
        }
        if (isAttached) {
            Log2.i("LandscapePart.attach(), second call")
            return
        }

        attachShallow()

        if (isAutoContentContainer) {
            doContentAttach()
            attachChildren()
        }

        doAfterAttach()

        layout()
    }

    /**
     * isAttached is cleared first. Children detach before onDetach listeners, doDetach and this
     * part's object removal.
     */
    open fun detach() {
        if (!isAttached) {
            Log2.i("LandscapePart.detach(), part is not attached")
            return
        }
        isAttached = false
        detachChildren()
        onDetach.dispatch(null)
        doDetach()
        if (dob != null) {
            detachDob()
        }
    }

    /**
     * @param child - child to remove
     */
    fun remove(child: LandscapePart) {
        // Parts that are not children of this part are ignored.
        if (child.parent !== this) return
        if (child.isAttached) {
            child.detach()
        }
        val i = children.indexOf(child)
        if (i != -1) {
            children.removeAt(i)
        } else {
            Log2.i("LandscapePart.remove(), child not found in parent array.")
        }
        child.parent = null

        // Checks that detach actually cleared the flag.
        if (child.isAttached) {
            val e = ErrorReporter
            e.set("child", child.toString())
            e.report(IllegalStateException("child is attached after removal"))
        }
    }

    /**
     * Each dispose() removes that child from the list through remove(), so index 0 is always the
     * next child. The counter caps the loop at about 1000 iterations.
     */
    fun removeAll() {
        var safety = 1000
        while (children.size != 0) {
            val part = children[0]
            part.dispose()
            safety--
            if (safety < 0) {
                Log2.i("infinite loop in LandscapePart")
                break
            }
        }
        children = ArrayList()
    }

    open fun reflectParallax() {
        doReflectParallax()
    }

    /**
     * Depth-first; stops at the first part that returns true. It visits children whether or not
     * they are attached.
     */
    fun specialEvent(event: String?): Boolean {
        val n: Int
        if (doSpecialEvent(event)) return true
        n = children.size
        for (i in 0..n - 1) {
            val child = children.get(i)
            if (child.specialEvent(event)) return true
        }
        return false
    }

    /**
     * An unattached part skips its whole subtree.
     */
    fun landscapeContextChange(delta: LandscapeDelta) {
        if (!isAttached) return

        doLandscapeContextChange(delta)
        val n = children.size
        for (i in 0 until n) {
            children[i].landscapeContextChange(delta)
        }
    }

    /**
     * Reaches every part, attached or not.
     */
    fun halfDayTick() {
        doHalfDayTick()
        val n = children.size
        for (i in 0 until n) {
            val child = children[i]
            child.halfDayTick()
        }
    }

    /**
     * A second call throws. The order matters: the landscape and context come first, because
     * doInit and children rely on them, and the preload task is created after the children are
     * initialized.
     */
    fun init() {
        if (isInitialized) {
            throw IllegalStateException("init() called for the second time")
        }

        if (!this::landscape.isInitialized) {
            landscape = checkNotNull(this.parent).landscape
        }

        isInitialized = true
        context = this.landscape.context

        doInit()

        val n = children.size
        for (i in 0 until n) {
            val child = children[i]
            if (child.isInitialized) continue
            child.init()
        }

        val task = doCreatePreloadTask()
        preloadTask = task
        if (task != null) {
            if (!task.hasName()) {
                task.name = "LandscapePart.preloadTask, path=${path}"
            }
            // Once the task finishes, a visible part whose parent is attached attaches itself if
            // the task succeeded. The task is then cleared either way.
            task.onFinishSignal.addOnce(object : EventListener<Event> {
                override fun onEvent(event: Event) {
                    if (visible) {
                        if (!isAttached && parent?.isAttached == true && task.isSuccess) {
                            attach()
                        }
                    }
                    preloadTask = null
                }
            })
        }
    }

    protected open fun doSpecialEvent(event: String?): Boolean = false

    /**
     * True when any child, or any descendant below it, has its own parallax distance. The result
     * is computed once and then cached.
     */
    fun isParallaxSetInDescendant(): Boolean {
        if (isParallaxSetInDescendantValid) return _isParallaxSetInDescendant
        val n = children.size
        var result = false
        for (i in 0 until n) {
            val child: LandscapePart = children[i]
            result = !child.parallaxDistance.isNaN() || child.isParallaxSetInDescendant()
            if (result) break
        }
        _isParallaxSetInDescendant = result
        isParallaxSetInDescendantValid = true
        return result
    }

    /**
     * Reuses the existing Matrix2 instead of allocating a new one.
     */
    private fun setInitialLocation(x: Float, y: Float) {
        var location = initialLocation
        if (location == null) {
            location = Matrix2(x, y)
            initialLocation = location
        }
        location.x = x
        location.y = y
    }

    /**
     * Replacing a container detaches the children and content from the old one. They are
     * reattached only when the part is attached and the new container has children.
     */
    fun setContainer(ob: DisplayObjectContainer) {
        val current = customContainer
        if (current === ob) return
        if (current != null) {
            detachChildren()
            doContentDetach()
        }
        customContainer = ob
        if (isAttached && ob.children.size != 0) {
            doContentAttach()
            attachChildren()
        }
    }

    /**
     * This part always receives the state; children receive it only when attached.
     */
    open fun setPlay(play: Boolean) {
        doPlay(play)
        val n = children.size
        for (i in 0 until n) {
            val child = children[i]
            if (child.isAttached) {
                child.setPlay(play)
            }
        }
    }

    protected open fun doPlay(play: Boolean) {
    }

    /**
     * A null object is reported and skipped. The default tag is "ground".
     */
    protected fun setDistanceColorTransform(ob: DisplayObject?, value: Float) {
        if (ob == null) {
            val e = ErrorReporter
            e.report(IllegalArgumentException("ob is null"))
            return
        }
        setDistanceColorTransform(ob, value, "ground")
    }

    protected fun setDistanceColorTransform(ob: DisplayObject, value: Float, tag: String?) {
        val transform = ob.requestColorTransform()
        context.applyColorTransform(transform, value, tag)
        ob.applyColorTransform()
    }

    protected open fun doLayout() {
    }

    /**
     * Does nothing before start; recurses only into children that are attached and visible.
     */
    fun layout() {
        if (!isStarted) return

        doLayout()
        val n = children.size
        for (i in 0 until n) {
            val child = children[i]
            if (!child.isAttached) continue
            if (child.visible) {
                child.layout()
            }
        }
    }

    /**
     * Hides child's stage dob. Use if child part is invisible yet.
     * Though dob already exists on the stage, we have to hide it because it is a part of landscape dob.
     */
    private fun hideStageDob() {
        // Finds the model object by path in the parent's container and hides it. Parts without a
        // path are skipped.
        val path = path ?: return
        val p = checkNotNull(parent)
        val stageDob = DisplayObjectUtils.getChildByPath(p.getContainer(), path)
        if (stageDob != null) {
            stageDob.visible = false
        }
    }

    override fun toString(): String {
        return if (name != null) super.toString() + ", name=" + name else super.toString()
    }

    companion object {
        /**
         * Clears the cache on this part, then recurses only into children with a NaN distance. A
         * child with its own distance keeps its cache, and so does its subtree.
         */
        private fun resetDobParallaxDistance(part: LandscapePart) {
            part.dobParallaxDistance = Float.NaN
            part.isDobParallaxDistanceValid = false

            val n = part.children.size
            for (i in 0 until n) {
                val child: LandscapePart = part.children[i]
                // Only descendants that inherit their distance (own value NaN) are cleared. A
                // child with its own distance keeps it, so recursion stops
                // there.
                if (child.parallaxDistance.isNaN()) {
                    resetDobParallaxDistance(child)
                }
            }
        }

        /**
         * Anchor value that inserts the created object at index 0.
         */
        const val ANCHOR_FIRST: String = "#first"

        /**
         * Name given to an original object when it is moved inside a wrapper container.
         */
        const val WRAPPED_CONTENT_NAME: String = "content"
    }
}
