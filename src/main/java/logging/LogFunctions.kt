package logging

import valdero.log.ValdeRoLogger

/** Logs a message of the photo editor's background work. */
fun logMessage(tag: String, message: String) {
    ValdeRoLogger.logMessage(tag, message)
}

/** Logs a caught exception of the photo editor's background work. */
fun logException(e: Throwable?) {
    ValdeRoLogger.logException(e)
}
