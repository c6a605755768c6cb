package activityresult

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import rs.lib.mp.event.Signal

/**
 * Starts an activity for a result (a system permission or document screen) under one request code
 * and hands its result to the listeners of results and to the one-shot resultConsumer. The host
 * forwards onActivityResult to handleActivityResult.
 */
class PermissionResultController @JvmOverloads constructor(val requestCode: Int = DEFAULT_REQUEST_CODE) {

    class Result(val resultCode: Int, val data: Intent?) {
        /** The screen answered OK. */
        val granted: Boolean
            get() = resultCode == Activity.RESULT_OK

        val intent: Intent?
            get() = data

        override fun toString(): String = "resultCode=$resultCode, data=$data"
    }

    /**
     * Holds one callback for the next result; accept replaces the previous one.
     */
    class ResultConsumer {
        private var callback: ((Result?) -> Unit)? = null

        fun accept(callback: (Result?) -> Unit) {
            this.callback = callback
        }

        internal fun consume(result: Result) {
            val c = callback ?: return
            callback = null
            c(result)
        }

        internal fun clear() {
            callback = null
        }
    }

    val results = Signal<Result>()
    val resultConsumer = ResultConsumer()
    private var pending = false
    private var disposed = false

    fun launch(activity: Activity, intent: Intent) {
        check(!disposed) { "disposed" }
        pending = true
        activity.startActivityForResult(intent, requestCode)
    }

    fun launch(fragment: Fragment, intent: Intent) {
        check(!disposed) { "disposed" }
        pending = true
        fragment.startActivityForResult(intent, requestCode)
    }

    /**
     * True when the result belongs to this controller (then it is delivered here).
     */
    @JvmOverloads
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ((Result) -> Unit)? = null): Boolean {
        if (disposed || requestCode != this.requestCode) {
            return false
        }
        pending = false
        val result = Result(resultCode, data)
        callback?.invoke(result)
        resultConsumer.consume(result)
        results.dispatch(result)
        return true
    }

    val isPending: Boolean
        get() = pending

    fun dispose() {
        disposed = true
        results.removeAll()
        resultConsumer.clear()
    }

    companion object {
        const val DEFAULT_REQUEST_CODE = 1
    }
}
