/*
 * Loads default Remote Config values from an XML resource inside a thread task. doRun only starts
 * the asynchronous setDefaultsAsync call, and the completion listener reports an error when it did
 * not succeed.
 */
package app.remoteconfig

import app.config2.ErrorReporter
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import rs.lib.task2.ThreadTask

class DefaultsTask(private val xmlResourceId: Int) :
    ThreadTask() {

    override fun doRun() {
        val config = FirebaseRemoteConfig.getInstance()
        val task = config.setDefaultsAsync(xmlResourceId)
        task.addOnCompleteListener { e -> onDefaultsSet(e) }
    }

    private companion object {
        private fun onDefaultsSet(task: Task<Void?>) {
            if (!task.isSuccessful) {
                ErrorReporter.report(IllegalStateException("Remote config fetch failed"))
            }
        }
    }
}
