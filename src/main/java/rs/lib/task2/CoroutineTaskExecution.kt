/*
 * Runs an AbstractTask's run() in an async job, started from a main-dispatcher coroutine that
 * awaits it and then queues complete() on threadController unless cancel() came first.
 * threadController can be replaced before start().
 */
package rs.lib.task2

import app.config2.Dispatcher
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class CoroutineTaskExecution(val runnable:AbstractTask) {
    private var isStopped=false
    lateinit var job:Deferred<Unit>
    var threadController= Dispatcher.currentThread()


    fun cancel() {
        threadController.runPending()
        isStopped = true
        // job is assigned only once the launched coroutine runs, so an early cancel() can find it
        // unset and rely on isStopped alone.
        if (this::job.isInitialized) job.cancel()
    }

    fun start() {
        GlobalScope.launch(Dispatchers.Main){
            job= run{
                GlobalScope.async{
                    // runnable.run() runs on the default background dispatcher.
                    runnable.run()
                }
            }
            job.await()
            // A cancel() made after the background run ended drops the completion.
            if (isStopped) return@launch
            threadController.addTask {
                runnable.complete()
            }
        }
    }

}
