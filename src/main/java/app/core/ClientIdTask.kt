/*
 * Produces a client id once and stores it under "client_id" in GeneralOptions, finishing the task
 * when it is saved. An id that is already stored ends the task at once. On the Huawei store or an
 * emulator a random UUID, formatted by IdFormatter, is saved directly. Otherwise the Firebase
 * Installations id is requested, and a failed request falls back to the random UUID.
 */
package app.core

import app.alarms.DeviceUtils
import app.config.AppRegistry
import app.config.StoreType
import app.device2.IdFormatter
import app.settings2.GeneralOptions
import com.google.android.gms.tasks.Task
import com.google.firebase.installations.FirebaseInstallations
import java.util.UUID
import rs.lib.task2.Task2

class ClientIdTask : Task2() {

  private fun saveClientId(id: String) {
    GeneralOptions.setString("client_id", id)
    done()
  }

  private fun onInstallationId(task: Task<*>) {
    // The completion listener can fire after the task has already finished; this check stops a
    // second save and a second done().
    if (isFinished) return
    if (!task.isSuccessful) {
      saveClientId(generateClientId())
      return
    }
    val id = task.result
    if (id == null) throw IllegalStateException("Required value was null.")
    saveClientId(IdFormatter.format(id as String))
  }

  private fun generateClientId(): String = IdFormatter.format(UUID.randomUUID().toString())

  override fun doStart() {
    if (GeneralOptions.getString2("client_id") != null) {
      done()
      return
    }
    val isHuawei = AppRegistry.store == StoreType.HUAWEI
    val skipInstallationId = isHuawei || DeviceUtils.isEmulator()
    if (skipInstallationId) {
      saveClientId(generateClientId())
      return
    }
    FirebaseInstallations.getInstance().id.addOnCompleteListener { task -> onInstallationId(task) }
  }
}
