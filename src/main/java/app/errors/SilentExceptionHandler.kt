/*
 * Implements an exception handler whose handle override discards both throwables, with no logging
 * and no rethrow.
 */
package app.errors

import app.errorhandling.ExceptionHandler

class SilentExceptionHandler: ExceptionHandler() {
    override fun handle(
        cause: Throwable,
        exception: Throwable,
    ) {
        // Exceptions are ignored
    }
}
