/*
 * Runs plain blocks as coroutines on the IO dispatcher. The scope also carries a thread-context
 * element, so ThreadContext.context holds Dispatcher.current() while a job runs. A shared handler
 * prints exceptions from launched jobs.
 */
package app.context

import app.config2.Dispatcher
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

class JobDispatcher {
    /**
     * Dispatcher.current() is read once, when this JobDispatcher is built, and that value is then
     * installed for every job.
     */
    private val scope = CoroutineScope(Dispatchers.IO) + ThreadContext.context.asContextElement(Dispatcher.current())
    private val exceptionHandler = JobExceptionHandler()

    fun launch(job:()->Unit) {
        scope.launch(exceptionHandler) { job() }
    }

    /**
     * Handles a coroutine failure by printing its stack trace; it never rethrows.
     */
    private class JobExceptionHandler : AbstractCoroutineContextElement(
        CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
        }
    }

}
