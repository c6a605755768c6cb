package app.result

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.fragment.app.Fragment
import app.config2.ErrorReporter
import rs.lib.mp.event.Signal

/**
 * Starts activities for a result from a fragment and reports their results through onResult.
 * The fragment hands its onActivityResult calls to onActivityResult.
 */
class ActivityResultController {
    /**
     * args: [0] true once the started activity has returned (or could not start), [1] the result
     * code, [2] the result intent.
     */
    class Event(@JvmField val args: Array<Any?>)

    @JvmField
    val onResult = Signal<Event>()

    fun startActivity(fragment: Fragment, intent: Intent) {
        try {
            fragment.startActivityForResult(intent, REQUEST_CODE)
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.report(e)
            onResult.dispatch(Event(arrayOf(true, Activity.RESULT_CANCELED, null)))
        }
    }

    /**
     * True when the result was for an activity started here.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_CODE) {
            return false
        }
        onResult.dispatch(Event(arrayOf(true, resultCode, data)))
        return true
    }

    fun dispose() {
        onResult.removeAll()
    }

    companion object {
        const val REQUEST_CODE = 1001
    }
}
