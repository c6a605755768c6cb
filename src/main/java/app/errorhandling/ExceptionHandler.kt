package app.errorhandling

/**
 * Decides what happens to an exception that a task or coroutine did not catch.
 */
abstract class ExceptionHandler {
    /** exception was thrown while cause was being handled (often the same throwable). */
    abstract fun handle(cause: Throwable, exception: Throwable)
}
