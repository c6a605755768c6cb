package cells

/**
 * One weather icon cell under the radar time line. A cell with no icon (0) is a placeholder that
 * keeps its slot empty.
 */
class WeatherCell @JvmOverloads constructor(var iconResId: Int, private val placeholder: Boolean = false) {
    /** The cell holds the current moment. */
    var isCurrent = false

    var visible = true

    val iconRes: Int
        get() = iconResId

    val isPlaceholder: Boolean
        get() = placeholder || iconResId == 0

    /** Marked in debug views: the current cell. */
    val highlighted: Boolean
        get() = isCurrent

    fun isEmpty(): Boolean = iconResId == 0

    override fun toString(): String {
        return "WeatherCell(iconResId=$iconResId, isCurrent=$isCurrent)"
    }
}
