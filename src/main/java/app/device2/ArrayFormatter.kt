package app.device2

object ArrayFormatter {
    /** "[a, b, c]"; "null" for no array. */
    @JvmStatic
    fun format(array: Array<out Any?>?): String = array?.contentToString() ?: "null"
}
