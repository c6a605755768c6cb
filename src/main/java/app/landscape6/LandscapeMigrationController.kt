/*
 * Runs at most one StorageWizard migration and shows progress through the LiveData passed to
 * setProgressViewState, which must be called before migrateToStorage. When the wizard finishes,
 * the progress is hidden, its results go into items, the task slot is freed and migrationEvent is
 * dispatched.
 */
package app.landscape6

import androidx.lifecycle.MutableLiveData
import app.config2.Log2
import app.math.AppUtil
import app.request.MessageOptions
import app.migration.StorageWizard
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener

class LandscapeMigrationController {
    var items: Map<String, StorageWizard.MigrationResult> = HashMap()
    @JvmField
    val migrationEvent = EventDispatcher<Any>()
    private var task: StorageWizard? = null
    private lateinit var myProgressViewState: MutableLiveData<MessageOptions>

    fun cancelTask() {
        // Only detaches the finish listener and frees the slot, so items keep their old value and
        // migrationEvent is not dispatched.
        task?.let {
            it.onFinishSignal.clear2()
            task = null
        }
    }

    fun migrateToStorage() {
        Log2.log("LandscapeMigrationController", "migrateToStorage")
        if (task != null) {
            throw IllegalStateException("myTask is NOT null")
        } else {
            AppUtil.flushQueue()
            myProgressViewState.setValue(MessageOptions.VISIBLE)
            val task = StorageWizard()
            val onFinish = object : EventListener<Event> {
                override fun onEvent(event: Event) {
                    myProgressViewState.setValue(MessageOptions.HIDDEN)
                    items = task.getMigrationResults()
                    this@LandscapeMigrationController.task = null
                    migrationEvent.dispatch()
                }
            }

            // The listener and task are set before start() so a finish is not missed.
            task.onFinishSignal.addOnce(onFinish)
            this.task = task
            task.start()
        }
    }

    fun setProgressViewState(viewState: MutableLiveData<MessageOptions>) {
        myProgressViewState = viewState
    }
}
