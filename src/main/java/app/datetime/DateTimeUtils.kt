package app.datetime

/**
 * Holds a calendar for date arithmetic, one per thread.
 */
object DateTimeUtils {

    private val holder = object : ThreadLocal<Calendar2>() {
        override fun initialValue(): Calendar2 = Calendar2()
    }

    @JvmStatic
    val calendar: Calendar2
        get() = holder.get()!!
}
