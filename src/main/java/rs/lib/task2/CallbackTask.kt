/*
 * A task whose doStart() only hands the task itself to the optional StartCallback; with no
 * callback, starting does nothing more.
 */
package rs.lib.task2

class CallbackTask(private var callback: StartCallback? = null): Task2() {

    interface StartCallback {
        fun onStart(task:CallbackTask)
    }

    override fun doStart() {
        callback?.onStart(this)
    }
}
