/*
 * Runs one Firebase Remote Config fetch as a Task2. doStart starts the fetch with the given cache
 * expiration in seconds and returns at once. The completion listener then ends the task with done
 * or errorFinish, which fires the finish signal that RemoteConfigController listens to.
 */
package app.remoteconfig

import app.config2.Log2
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import rs.lib.mp.RsError
import rs.lib.task2.Task2

class RemoteConfigFetchTask(private val cacheExpiration: Long) : Task2() {

    override fun doStart() {
        val config = FirebaseRemoteConfig.getInstance()
        val task = config.fetch(cacheExpiration)
        task.addOnCompleteListener { onFetchComplete(this, it) }
    }

    private companion object {
        private fun onFetchComplete(
            fetchTask: RemoteConfigFetchTask,
            task: Task<Void?>
        ) {
            if (!task.isSuccessful) {
                Log2.error("Remote config download failed")
                fetchTask.errorFinish(RsError("error", "Error"))
            } else {
                fetchTask.done()
            }
        }
    }
}
