/*
 * Waits on a Guava future and turns cancellation, task failure or interruption into a report and a
 * null result, instead of a thrown exception.
 */
package app.colors

import app.config2.ErrorReporter
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException

// Blocks until the future completes; failures are reported and yield null.
fun <V> ListenableFuture<V>.getOrNull(): V? {
    var result: V? = null
    try {
        result = get()
    } catch (e: CancellationException) {
        ErrorReporter.instance.report(e)
    } catch (e: ExecutionException) {
        ErrorReporter.instance.report(e)
    } catch (e: InterruptedException) {
        // Sets the interrupt flag again, because get() cleared it when it threw.
        Thread.currentThread().interrupt()
        ErrorReporter.instance.report(e)
    }
    return result
}
