package app.display

import app.datetime.PeriodicTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Transformable

/**
 * Moves a display object into view (mode 1) or out of view (mode 2): it slides from / to the
 * nearest edge of the target (when the target has a size) while fading in / out. The object's
 * place when start() is called is where it comes to rest in mode 1 and where it leaves from in
 * mode 2; after mode 2 it is back there, hidden.
 */
class Tweener(private val subject: DisplayObject) {
    /**
     * Dispatched when a run reaches its end (not when it is cancelled).
     */
    @JvmField
    val finishEvent = EventDispatcher<Event>()

    private var target: DisplayObject? = null
    private var mode = MODE_IN
    private val timer = PeriodicTimer(TICK_MS)
    private var elapsed = 0L
    private var homeX = 0f
    private var homeY = 0f
    private var dx = 0f
    private var dy = 0f
    private var running = false

    var duration = 400L

    init {
        timer.onTick.add(EventListener<Event> { onTick() })
    }

    fun setTarget(target: DisplayObject?) {
        this.target = target
    }

    /**
     * 1 brings the object in, 2 takes it out.
     */
    fun setMode(mode: Int) {
        this.mode = mode
    }

    fun getMode(): Int = mode

    fun start() {
        if (running) {
            // A new run starts from where the object rests, not from the middle of the slide.
            finishRun(false)
        }
        homeX = subject.x
        homeY = subject.y
        computeOffset()
        elapsed = 0L
        running = true
        subject.isVisible = true
        apply(0f)
        timer.start()
    }

    fun cancel() {
        if (!running) return
        finishRun(false)
    }

    fun isActive(): Boolean = running

    fun isRunning(): Boolean = running

    private fun onTick() {
        if (!running) return
        elapsed += TICK_MS
        val t = if (duration <= 0L) 1f else minOf(1f, elapsed.toFloat() / duration)
        apply(t)
        if (t >= 1f) finishRun(true)
    }

    /**
     * Places the object at run progress t (0..1).
     */
    private fun apply(t: Float) {
        // In eases out (fast start), out eases in (slow start).
        val shown = if (mode == MODE_IN) 1f - (1f - t) * (1f - t) else 1f - t * t
        subject.x = homeX + dx * (1f - shown)
        subject.y = homeY + dy * (1f - shown)
        subject.alpha = shown
    }

    private fun finishRun(reachedEnd: Boolean) {
        running = false
        timer.stop()
        subject.x = homeX
        subject.y = homeY
        if (mode == MODE_IN) {
            subject.alpha = 1f
        } else {
            subject.alpha = 1f
            subject.isVisible = false
        }
        if (reachedEnd) finishEvent.dispatch(Event(Event.CHANGE))
    }

    /**
     * The way to the nearest edge of the target, in the object's parent coordinates; none when the
     * target has no size.
     */
    private fun computeOffset() {
        dx = 0f
        dy = 0f
        val target = target as? Transformable ?: return
        val targetWidth = target.width
        val targetHeight = target.height
        if (targetWidth <= 0f || targetHeight <= 0f) return
        val w = (subject as? Transformable)?.width ?: 0f
        val h = (subject as? Transformable)?.height ?: 0f
        val left = homeX + w
        val right = targetWidth - homeX
        val top = homeY + h
        val bottom = targetHeight - homeY
        val nearest = minOf(minOf(left, right), minOf(top, bottom))
        when (nearest) {
            left -> dx = -left
            right -> dx = right
            top -> dy = -top
            else -> dy = bottom
        }
    }

    companion object {
        const val MODE_IN = 1
        const val MODE_OUT = 2
        private const val TICK_MS = 16L
    }
}
