package app.config2

object ExceptionFormatter {
    /** The throwable with its stack trace. */
    @JvmStatic
    fun format(e: Throwable): String = Log2.getStackTrace(e)
}
