package app.datetime

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import java.util.Locale

/**
 * The clock format of the app: 24 hours ("H:mm:ss") until the locale sets another one.
 * Dispatches a change event when the format is replaced.
 */
object ClockFormatter {

    @JvmField
    val changeEvent = EventDispatcher<Event>()

    @JvmField
    val changeSignal = changeEvent

    @JvmField
    val onFormatChange = changeEvent

    private var formatter: DateFormatter = DateFormatter("H:mm:ss")

    @JvmStatic
    fun getInstance(): DateFormatter = formatter

    @JvmStatic
    fun getDefault(): DateFormatter = formatter

    @JvmStatic
    fun getFormatter(): DateFormatter = formatter

    @JvmStatic
    fun standard(): DateFormatter = formatter

    @JvmStatic
    fun getLocale(): Locale = formatter.locale

    @JvmStatic
    fun setFormat(value: DateFormatter) {
        if (formatter.pattern == value.pattern && formatter.locale == value.locale) return
        formatter = value
        changeEvent.dispatch(Event("change"))
    }
}
