/*
 * Drives a MovieClip one frame at a time from a periodic timer (33 ms by default). Playback runs
 * between the 1-based startFrame and endFrame, which map to the clip's 0-based frames. The
 * constructor stops the clip's own playback and subscribes tick to the timer, and the caller
 * starts playback by setting timerActive. Each tick steps one frame, then wraps or halts at the
 * bound and notifies the listener when a bound is reached. dispose unsubscribes tick, resets the
 * timer and disposes the clip.
 */
package rs.lib.mp.pixi

import app.log.Log
import app.datetime.PeriodicTimer
import rs.lib.mp.event.Event

class MovieClipPlayer(val clip: MovieClip) {
    private val timer: PeriodicTimer = PeriodicTimer(33L)
    private var customName: String? = null
    /**
     * A value of -1 resolves to the clip's frameCount, so on a 10-frame clip endFrame becomes 10.
     */
    var endFrame = clip.frameCount
        set(endFrame: Int) {
            field = if (endFrame == -1) clip.frameCount else endFrame
        }
    var startFrame = 1
        set(startFrame: Int) {
            // A value of -1 resolves to 1. Setting the start also shows that frame at once,
            // through the 0-based index field - 1.
            field = if (startFrame == -1) 1 else startFrame
            clip.gotoFrame(field - 1)
        }
    var loopPlayback = false
    /**
     * When true, tick moves upward toward endFrame. When false, it moves downward toward
     * startFrame.
     */
    var reversed = true
    private var pauseAtEnd = false

    var timerActive: Boolean
        get() = timer.active
        set(value) {
            timer.active = value
        }

    val name: String
        get() = customName ?: clip.name

    fun setFps(fps: Int) {
        // The delay is in whole milliseconds and is truncated, so 30 fps gives 1000 / 30 = 33 ms.
        val delay = (1000f / fps).toLong()
        timer.setDelay(delay)
    }

    @JvmField
    var listener: PlaybackListener? = null

    init {
        clip.stop()
        timer.dispatcher.addFunction(::tick)
    }

    private fun fireFrameEvent() {
        val eventLocal = listener
        eventLocal?.onEvent(this)
    }

    private fun tick(event: Event) {
        if (clip.parent == null) {
            Log.warning("MovieClipPlayer.tick(), mc is not added to parent, name=" + clip.name + ", uin=" + timer.uin)
        }
        // Converts the clip's 0-based index to the 1-based numbering that startFrame and endFrame
        // use.
        var frame = clip.frameIndex + 1
        var limit = false
        if (reversed) {
            // Take startFrame 1 and endFrame 10 with the clip on frame 10. A looping player jumps
            // to frame 2 (startFrame + 1). A non-looping one resets the timer and stays on frame
            // 10.
            if (frame == endFrame) {
                limit = true
                if (loopPlayback) {
                    frame = startFrame + 1
                } else {
                    timer.reset()
                    if (pauseAtEnd) {
                        frame = startFrame
                    }
                }
            } else {
                // For example, frame 9 of 10 steps to 10, and limit records that the bound was
                // reached so the listener is told on this same tick.
                frame++
                limit = frame == endFrame
            }
        } else {
            if (frame == startFrame) {
                limit = true
                if (loopPlayback) {
                    frame = endFrame - 1
                } else {
                    timer.reset()
                    if (pauseAtEnd) {
                        frame = endFrame
                    }
                }
            } else {
                frame--
                limit = frame == startFrame
            }
        }

        // Clamps the frame when endFrame now lies below it, so gotoFrame never receives an index
        // past endFrame - 1.
        if (frame > endFrame) {
            Log.warning("frame > myEndFrame, fixed")
            frame = endFrame
        }
        clip.gotoFrame(frame - 1)
        // The listener is notified on the tick that reaches a bound, and again on any tick that
        // starts from the bound.
        if (limit) {
            fireFrameEvent()
        }
    }

    fun dispose() {
        timer.dispatcher.removeFunction(::tick)
        timer.reset()
        if (!clip.isDisposed) clip.dispose()
    }

    fun gotoLastFrame() {
        clip.gotoFrame(endFrame - 1)
    }

    fun gotoStartFrame() {
        clip.gotoFrame(startFrame - 1)
    }

    interface PlaybackListener {
        fun onEvent(player: MovieClipPlayer)
    }
}
