package yo.lib.gl.effects.flag

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

/**
 * Raises the flag of a flag part from the foot of the pole to the top, in about three seconds of
 * landscape time.
 */
class FlagRiseController(private val part: FlagPart) {
    private var phase = 0f
    private var isRunning = false
    private var isDisposed = false

    private val onTick = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            if (isDisposed) return
            phase += part.context.sun.delta / RISE_DURATION_MS
            if (phase >= 1f) {
                phase = 1f
                reflect()
                stop()
                return
            }
            reflect()
        }
    }

    fun start() {
        check(!isDisposed) { "disposed" }
        if (isRunning) return
        isRunning = true
        phase = 0f
        reflect()
        part.context.sun.onTick.add(onTick)
    }

    private fun stop() {
        if (!isRunning) return
        isRunning = false
        part.context.sun.onTick.remove(onTick)
    }

    /**
     * Places the flag by phase: 0 puts its lower edge at the foot of the pole, 1 its upper edge
     * at the top.
     */
    private fun reflect() {
        val flag = part.flag ?: return
        val top = (part.getTopY() - part.getBottomY()).toFloat()
        val flagHeight = part.vectorHeight * part.vectorScale
        val bottom = -flagHeight
        // Ease out: fast at first, slowing down towards the top.
        val k = 1 - (1 - phase) * (1 - phase)
        flag.setY(bottom + (top - bottom) * k)
    }

    fun dispose() {
        stop()
        isDisposed = true
    }

    companion object {
        private const val RISE_DURATION_MS = 3000f
    }
}
