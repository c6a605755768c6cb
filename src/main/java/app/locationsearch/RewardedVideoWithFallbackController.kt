package app.locationsearch

import ads.RewardVideo
import android.app.Activity
import android.os.Handler
import android.os.Looper
import app.config2.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * Shows a rewarded video to a free user; the video's outcome comes back through onFinishSignal,
 * with the codes of [RewardVideo] that its callers read. This build has no ad network, so no
 * video ever fills: start() finishes with Result.CODE_LOAD_FAILED (no reward). The reward is
 * granted only for Result.CODE_REWARDED.
 */
class RewardedVideoWithFallbackController(private val activity: Activity) {

    class Result(val code: Int) {
        val isUnlocked: Boolean
            get() = code == CODE_REWARDED

        override fun toString(): String = "code=$code"

        companion object {
            const val CODE_REWARDED = RewardVideo.REWARDED
            const val CODE_LOAD_FAILED = RewardVideo.LOAD_FAILED
            const val CODE_NOT_AVAILABLE = RewardVideo.NOT_AVAILABLE
            const val CODE_CANCELLED = RewardVideo.CANCELLED
        }
    }

    class FinishEvent(val result: Result) : Event(Event.defaultType())

    val onFinishSignal = Signal<FinishEvent>()

    private val handler = Handler(Looper.getMainLooper())
    private var started = false
    private var finished = false
    private var paused = false

    fun start() {
        check(!started) { "already started" }
        started = true
        Log2.debug(TAG, "start: no rewarded video fills")
        handler.post { finish(Result(Result.CODE_LOAD_FAILED)) }
    }

    fun onPause() {
        paused = true
    }

    fun onResume() {
        paused = false
    }

    fun dispose() {
        handler.removeCallbacksAndMessages(null)
        finished = true
        onFinishSignal.removeAll()
    }

    private fun finish(result: Result) {
        if (finished) return
        finished = true
        Log2.debug(TAG, "finish: $result")
        onFinishSignal.dispatch(FinishEvent(result))
    }

    companion object {
        private const val TAG = "RewardedVideoWithFallbackController"
    }
}
