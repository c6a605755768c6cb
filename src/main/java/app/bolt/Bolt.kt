/*
 * Drives a one-shot bolt through stages on a PeriodicTimer. reset() subscribes and starts the
 * timer, and each tick moves state from 0 to 2 (launch), then to 3 (hit), then to 4 (sound) before
 * release(). Owners hook onLaunch, onHit and onEnd. Every release fires onEnd, and onHit still
 * fires if the bolt is released while waiting for its hit.
 */
package app.bolt

import app.assets.SoundBase
import app.datetime.PeriodicTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

class Bolt(
    val radius: Float,
    period: Long,
    private val createdAt: Long,
    private val expiresAt: Long
) {

    abstract class Callback2 {
        abstract fun onBolt(bolt: Bolt)

        fun fire(bolt: Bolt) = onBolt(bolt)
    }

    companion object {
        /**
         * Shared by all instances, so ids run 1, 2, 3 in creation order.
         */
        private var nextId = 1L
    }

    var onLaunch: Callback2? = null
    var onHit: Callback2? = null
    var onEnd: Callback2? = null
    var listener: SoundBase? = null
    var label: String? = null
    var speed = 0f
    var range = 0f

    private var state = 0
    private val body = PeriodicTimer(period, 1)
    val id: String = nextId++.toString()
    @JvmField
    var scale = 0f

    val isHit: Boolean
        get() = state == 2

    fun deactivate() {
        release()
    }

    // Each timer tick moves the bolt to its next stage: launch, hit, then sound
    private val hitListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            val lbl = label

            when (state) {
                0 -> {
                    state = 2
                    onLaunch?.fire(this@Bolt)
                    body.setDelay(createdAt)
                    body.reset()
                    body.start()
                }

                2 -> {
                    state = 3
                    onHit?.fire(this@Bolt)
                    // With no label there is no sound to play, so the bolt ends right after the
                    // hit.
                    if (lbl == null) {
                        release()
                    } else {
                        body.setDelay(expiresAt)
                        body.reset()
                        body.start()
                    }
                }

                3 -> {
                    state = 4
                    listener?.let {
                        // Throws if label was cleared after the hit tick armed this stage.
                        checkNotNull(lbl)
                        it.startSound(lbl, speed, range, 0)
                    }
                    release()
                }
            }
        }
    }

    private fun release() {
        body.stop()
        body.onTick.remove3(hitListener)
        if (state == 2) {
            onHit?.fire(this)
        }
        onEnd?.fire(this)
    }

    fun reset() {
        state = 0
        body.onTick.add2(hitListener)
        body.start()
    }
}
