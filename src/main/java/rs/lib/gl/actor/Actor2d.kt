/*
 * Turns a display object into a movable actor: it wraps the content object and keeps world
 * coordinates that an optional PerspectiveHelper projects to screen position, scale and child
 * order. Scale is stored as a logical value and combined with depth scaling and direction
 * mirroring before it reaches the display. One current Script runs at a time, with at most one
 * pending script that starts when the current one finishes or at a control point. Touch events
 * update press and drag state, feed the drag and current scripts, and become taps when no drag
 * happened. Ticker ticks drive the current script until dispose.
 */
package rs.lib.gl.actor

import app.datetime.LocationRecord
import app.device.DeviceInfo
import app.config2.Log2
import app.gl.PerspectiveHelper
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayObjectUtils
import rs.lib.mp.pixi.Matrix2
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.Rectangle
import rs.lib.script.Script
import rs.lib.mp.event.Signal

open class Actor2d(content: DisplayObject?) : DisplayObjectContainer() {

    @JvmField
    var autodispose = false
    /**
     * Not read or written anywhere else in this class.
     */
    var ax = 0f

    /**
     * Factory called on press to build a drag script when none is active.
     */
    var createDragScript: ((Actor2d) -> Actor2dScript)? = null
    /**
     * Cleared by the script's own finish callback, so a new one can be created on the next press.
     */
    var dragScript: Actor2dScript? = null

    /**
     * Non-null between a press and the following touch end; each change fires onPressChange.
     */
    var dragStartPoint: Matrix2? = null
        private set(value) {
            if (field == value) return
            field = value
             onPressChange.dispatch()
        }
    /**
     * Toggles mirroring on top of the direction-based mirroring in updateDobScale.
     */
    var isFlipX: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            updateDobScale()
            onFlipX.dispatch(null)
        }
    var height = 0f
    var isHorizontalDragged = false
    var isIdle = false
    var isVerticalDragged = false
    private var isZOrderUpdateEnabled = false

    private var locationTransform: LocationTransform? = null
    private var nextScript: Script? = null

    var projector: PerspectiveHelper? = null

    /**
     * Moving the finish listener from the old script to the new one ensures only the current
     * script can trigger onScriptFinish; the new script also gets the current isPlay state.
     */
    var script: Script? = null
        set(value) {
            if (field == value) return
            field?.also {
                it.onFinishSignal?.remove(onScriptFinish)
            }
            field = value
            value?.also {
                it.onFinishSignal?.add(onScriptFinish)
            }
            updateScriptPlay()
        }

    var targetVx = 0f

    /**
     * Each tick of the assigned record drives tick(); setting null unsubscribes.
     */
    var ticker : LocationRecord? = null
            set(value) {
                if (field == value) return
                field?.also {
                    it.onTick?.remove(onTickerTick)
                }
                field = value
                value?.also {
                    it.onTick.add(onTickerTick)
                }
            }

    @JvmField
    var vx = 0f
    @JvmField
    var vy = 0f
    @JvmField
    var vz = 0f
    var width = 0f

    /**
     * With a projector the display x is projected using worldZ; without one the world value is
     * copied straight to the display x.
     */
    var worldX: Float = 0f
        set(value) {
            if (field == value) return
            field = value
            val p = projector
            if (p == null) {
                super.setX(value)
                return
            }
            val x = p.projectReverse(value, worldZ)
            super.setX(x)
        }
    /**
     * With a projector the display y is projected using worldZ; without one the world value is
     * copied directly.
     */
    var worldY: Float = 0f
        set(value) {
            if (field == value) return
            field = value
            val p = projector
            if (p == null) {
                super.setY(value)
                return
            }
            val y = p.projectFrom(value, worldZ)
            super.setY(y)
        }

    /**
     * Depth change reprojects both x and y because both projections depend on worldZ, then
     * refreshes child order when enabled and depth scaling.
     */
    var worldZ: Float = 0f
        set(value) {
            if (field == value) return
            field = value

            val p = projector
            if (p != null) {
                val x = p.projectReverse(worldX, value)
                super.setX(x)
                val y = p.projectFrom(worldY, worldZ)
                super.setY(y)
            }

            if (isZOrderUpdateEnabled) {
                updateZOrder()
            }

            updateDobScale()
        }

    @JvmField
    var onControlPoint: Signal<Event> = Signal()
    @JvmField
    val onExit = EventDispatcher<ActorEvent>()
    @JvmField
    var onFlipX: Signal<Event> = Signal()

    @JvmField
    var onPressChange: EventDispatcher<Any?> = EventDispatcher()

    @JvmField
    var onTap: EventDispatcher<PixiEvent> = EventDispatcher()

    /**
     * Logical scale set by callers; the display scale also holds depth and mirror factors.
     */
    private var _scaleX = 1f
    private var _scaleY = 1f

    @JvmField
    var toDisposeOnExit = true

    @JvmField
    var content: DisplayObject

    @JvmField
    var onDisposed: Signal<ActorEvent>

    /**
     * The constructor requires content and rejects null.
     */
    init {
        if (content == null) {
            throw RuntimeException("dob is null")
        }
        this.content = content
        this.onControlPoint = Signal()
        onDisposed = Signal()
    }


    /**
     * Stores the content's measured size times the logical scale in width and height, then builds
     * a hit rectangle centred on the origin that is at least the limits in size; -1 means 30
     * density units. Example: density 2, content 20x100, scale 1 gives width 20, height 100 and a
     * 60x100 hit rect at (-30,-50).
     */
    @JvmOverloads
    fun autoSizeAndHitArea(widthLimit:Int = -1, heightLimit:Int = -1) {
        var widthLimit = widthLimit
        var heightLimit = heightLimit
        if (widthLimit == -1) {
            widthLimit = (30 * DeviceInfo.getDensity()).toInt()
        }
        if (heightLimit == -1) {
            heightLimit = (30 * DeviceInfo.getDensity()).toInt()
        }
        val r = Matrix2()
        DisplayObjectUtils.measureBounds(content, r)
        width = r.x * scale
        height = r.y * scale
        r.x = r.x.coerceAtLeast(widthLimit / scale)
        r.y = r.y.coerceAtLeast(heightLimit / scale)
        hitRect = Rectangle(-r.x / 2, -r.y / 2, r.x, r.y)
    }

    fun controlPoint() {
        handleControlPoint()
    }

    /**
     * Content is added and z-order refreshed before the base hook; the projection listener keeps
     * the display y in step when the projector changes.
     */
    override fun doAdded() {
        addChild(content)

        if (isZOrderUpdateEnabled) {
            updateZOrder()
        }

        super.doAdded()

        projector?.also {
            it.changeEvent?.add(onYProjectionChange)
        }
    }


    /**
     * Releases the ticker subscription, drops any pending script, cancels a running current
     * script, and only then fires onDisposed.
     */
    override fun doDispose() {
        if (ticker != null) {
            ticker = null
        }
        if (nextScript != null) {
            nextScript = null
        }
        val script = script
        if (script != null) {
            if (script.isRunning) {
                script.cancel()
            }
            this.script = null
        }
        val e = ActorEvent("disposed", this)
        onDisposed.dispatch(e)
    }


    protected open fun doExited() {
        // override me please
    }

    /**
     * Press records the start point, clears drag flags and may start a drag script; move sets the
     * drag flags from the event; touch end clears the press.
     */
    override fun doMotion(e: PixiEvent) {
         e.bubbles = true

        if (e.isPress) {
            dragStartPoint = Matrix2(e.localX, e.localY)
            isHorizontalDragged = false
            isVerticalDragged = false

            if (dragScript == null) {
                val createDragScript = createDragScript
                if (createDragScript != null) {
                    val s = createDragScript.invoke(this)
                    s.setOnFinishCallbackFun  {
                        dragScript = null
                    }
                    dragScript = s
                    s.start()
                }
            }
        } else if (e.isMove) {
            isHorizontalDragged = e.isCaptured
            isVerticalDragged = e.isCancelled
        } else if (e.isTouchEnd) {
            dragStartPoint = null
        }


        // Applies isPlay to the current script before it sees the event.
        updateScriptPlay()

        val script = script
        if (script is Actor2dScript) {
            script.motion(e)
        }

        // A touch end that is not a drag counts as a tap.
        if (e.isTouchEnd) {
            if (!isDragged) {
                tap(e)
            }
        }

    }


    protected open fun doPlayChange(play: Boolean) {
        // override me please
    }

    /**
     * Undoes doAdded: detaches content and the projection listener.
     */
    override fun doRemoved() {
        val dob = content
        if (dob.parent != null) {
            removeChild(dob)
        }

        projector?.also { it.changeEvent?.remove(onYProjectionChange)  }

        super.doRemoved()
    }

    /**
     * With autodispose, leaving the stage disposes the actor once.
     */
    override fun doStageRemoved() {
        super.doStageRemoved()
            if (autodispose && !isDisposed) {
            dispose()
        }
    }

    protected open fun doTap(e: PixiEvent) {
        // override me please
    }

    /**
     * Hook first, then exit event, then optional dispose, so listeners still see an undisposed
     * actor.
     */
    fun exited() {
        doExited()

        val e = ActorEvent(EVENT_EXIT, this)
        onExit.dispatch(e)

        if (toDisposeOnExit) {
            dispose()
        }
    }

    /**
     * Throws a cast exception when content is not a container.
     */
    val container: DisplayObjectContainer
        get() {
            return content as DisplayObjectContainer
        }

    /**
     * 1 for directions 2 and 3, -1 for any other value.
     */
    val directionSign: Int
        get() = if (direction == 2 || direction == 3) {
            1
        } else {
            -1
        }

    /**
     * Actual display scale x, including depth and mirror factors, unlike getScale which returns
     * the logical value.
     */
    val dobScale: Float
        get() = super.getScaleX()

    override fun getScale(): Float {
        return _scaleX
    }

    override fun getScaleX(): Float {
        return super.getScaleX()
    }

    override fun getScaleY(): Float {
        return super.getScaleY()
    }

    /**
     * Screen values are converted back to world space and go through the world setters, so the
     * display position is reprojected from them.
     */
    var screenX: Float
        get() {
            return super.getX()
        }
        set(value) {
            val p = projector
            if (p == null) {
                worldX = value
                return
            }
            val x = p.projectForward(value, worldZ)
            worldX = x
        }

    var screenY: Float
        get() {
            return super.getY()
        }
        set(value) {
            val p = projector
            if (p == null) {
                worldY = value
                return
            }
            val y = p.projectBack(value, worldZ)
            worldY = y
        }

    /**
     * Depth scale factor at worldZ, 1 without a projector.
     */
    val zScale: Float
        get() {
            val p = projector
            return p?.inverseScale(worldZ) ?: 1f
        }

    val isDragged: Boolean
        get() = isHorizontalDragged || isVerticalDragged

    val isPressed: Boolean
        get() = dragStartPoint != null

    /**
     * Reapplies order and scale after depth inputs changed without a worldZ change.
     */
    fun reflectZ() {
        updateZOrder()
        updateDobScale()
    }

    /**
     * Queues the script behind a running current script, see runScript.
     */
    fun runNextScript(s: Script) {
        runScript(s, true)
    }

    fun runScript(s: Script) {
        runScript(s, false)
    }

    fun setDobX(x: Float) {
        super.setX(x)
    }

    fun setDobY(y: Float) {
        super.setY(y)
    }

    fun setLocationTransform(t: LocationTransform) {
        if (locationTransform !== t) {
            throw NullPointerException()
        }
    }

    fun setZOrderUpdateEnabled(isZOrderUpdateEnabled: Boolean) {
        if (this.isZOrderUpdateEnabled == isZOrderUpdateEnabled) {
            return
        }
        this.isZOrderUpdateEnabled = isZOrderUpdateEnabled
    }

    /**
     * Setters store the logical scale and recompute the display scale.
     */
    override fun setScale(f: Float) {
        _scaleX = f
        _scaleY = f
        updateDobScale()
    }

    override fun setScaleX(f: Float) {
        _scaleX = f
        updateDobScale()
    }

    override fun setScaleY(f: Float) {
        _scaleY = f
        updateDobScale()
    }

    /**
     * Order: actor hook, script tap, then onTap listeners.
     */
    fun tap(e: PixiEvent) {
        doTap(e)
        val script = script
        if (script is Actor2dScript) {
            script.tap(e)
        }

        onTap.dispatch(e)
    }

    open fun tick(time: Long) {
        val script = script
        script?.tick(time)
    }

    /**
     * Moves this actor among its siblings so that deeper worldZ sits at lower indices, skipping
     * invisible siblings and those with NaN pseudo z. Example: sibling depths [5, 3, self 4, 1]:
     * walking down passes 3 and stops at 5, walking up stops at 1, so the actor is moved to index
     * 1.
     */
    fun updateZOrder() {
        if (parent == null) return
        val parent= parent!!
        val child = this
        val i = parent.children.indexOf(child)
        if (i == -1) {
            Log2.i("child is not inside parent")
        }
        var pos = i

        // walk down from the child position while the objects below are shallower than the child,
        // skipping invisible objects and non-actors with NaN pseudo z
        var j = i
        while (j != 0) {
            j--
            val dob = parent.getChildAt(j)
            if (!dob.isVisible) continue
            val dobZ = if (dob is Actor2d) {
                dob.worldZ
            } else {
                if (dob.getPseudoZ().isNaN()) continue
                dob.getPseudoZ()
            }

            if (this.worldZ > dobZ) {
                pos = j
                continue
            }
            break
        }

        // walk up from the child position while the objects above are deeper than the child
        for (k in i + 1 until parent.children.size) {
            val dob = parent.getChildAt(k)
            if (!dob.isVisible) {
                continue
            }
            val dobZ = if (dob is Actor2d) {
                dob.worldZ
            } else {
                if (dob.getPseudoZ().isNaN()) continue
                dob.getPseudoZ()
            }

            if (this.worldZ < dobZ) {
                pos = k
                continue
            }
            break
        }

        // we don't update the position if the object stays in the same position
        if (i == pos) return

        parent.addChildAt(child, pos)
    }

    /**
     * With a pending script, proceeds only if the current script is running and cancelling it left
     * script null; otherwise the pending script stays queued.
     */
    private fun handleControlPoint() {
        onControlPoint.dispatch(null)
        val next = nextScript ?: return
        val script = script
        if (script != null) {
            if (!script.isRunning) return
            script.cancel()
            if (this.script != null) return
        }
        nextScript = null
        startScript(next)
    }

    /**
     * Ignores a script that is already current or pending; any other pending script is cancelled.
     * Queues only when asked and the current script is running and the actor is not idle;
     * otherwise starts at once.
     */
    private fun runScript(nextScript: Script, isNext: Boolean) {
        if (script === nextScript) return
        if (this.nextScript === nextScript) return
        val pending = this.nextScript
        if (pending != null) {
            pending.cancel()
            this.nextScript = null
        }
        val script = script
        if (isNext && script != null && script.isRunning && !isIdle) {
            this.nextScript = nextScript
            return
        }
        startScript(nextScript)
    }

    /**
     * Script is cleared before cancel so that a finish event from the cancelled script fails the
     * identity check in onScriptFinish and does not start the pending script.
     */
    private fun startScript(newScript: Script) {
        val script = script
        if (script != null) {
            this.script = null
            script.cancel()
        }
        this.script = newScript
        newScript.start()
    }

    /**
     * Mirrors when direction differs from mcDirection and is 1 or 2, inverted by isFlipX. Example:
     * direction 1, mcDirection 2, isFlipX false gives negative scale x; with isFlipX true it is
     * not mirrored.
     */
    private fun updateDobScale() {

        var isMirror = direction != mcDirection && (direction == 1 || direction == 2)
        isMirror = isFlipX != isMirror

        var zSize = 1f
        val p = projector

        if (p != null) {
            zSize = p.inverseScale(worldZ)
        }
        val dobScaleX = zSize * _scaleX * if(isMirror) -1 else 1

        super.setScaleX(dobScaleX)
        super.setScaleY(zSize * _scaleY)
    }

    /**
     * Play state is pushed to the current script; doPlayChange is skipped while being added to
     * stage.
     */
    open var isPlay = true
        set(value) {
            if (field == value) return
            field = value

            updateScriptPlay()
            if (!isAddingToStage()) {
                doPlayChange(value)
            }

        }

    private val onYProjectionChange = EventListener<Any> { _ ->
        val p = checkNotNull(projector)
        super.setY(p.projectFrom(worldY, worldZ))
    }

    /**
     * Ticks arriving after dispose are ignored.
     */
    private val onTickerTick = EventListener<Event> { _ ->
        if (isDisposed) return@EventListener
        val time = checkNotNull(ticker).time
        tick(time)
    }

    private fun updateScriptPlay() {
        script?.setPlay(isPlay)
    }

    /**
     * Chains the pending script only when the finished script is still current and finished
     * without cancel.
     */
    private val onScriptFinish = object : EventListener<Script.ScriptEvent> {
        override fun onEvent(value: Script.ScriptEvent?) {
            val e = value as Script.ScriptEvent
            val finishedScript = e.script
            finishedScript.onFinishSignal.remove(this)
            if (script !== finishedScript) return
            script = null
            if (finishedScript.isCancelled) return
            val next = nextScript
            if (next != null) {
                nextScript = null
                startScript(next)
            }
        }
    }

    private var _direction = 2

    open var direction : Int
        get() {
            return _direction
        }
        set(value) {
            if (_direction == value) return
            _direction = value
            updateDobScale()
        }

    var mcDirection: Int = 2
        set(value) {
            if (field == value) return
            field = value
            updateDobScale()
        }

    /**
     * getDobZ returns worldZ for actors and pseudo z otherwise, which can be NaN.
     */
    companion object {
        const val EVENT_EXIT = "exit"

        @JvmStatic
        fun getDobZ(dob: DisplayObject): Float {
            return if (dob is Actor2d) {
                dob.worldZ
            } else {
                dob.getPseudoZ()
            }

        }
    }


}
