/*
 * Lets a HostLoadTask child run initModel, which initializes and publishes the host model.
 */
package app.host

import rs.lib.task.ThreadTask

class ReloadHostTask(private val host: HostLoadTask) : ThreadTask<Any>() {
    override fun doRun() {
        host.initModel()
    }
}
