package app.valrefen

/**
 * What the temperature-leap notification shows: title (also the ticker), message, icon and its
 * tint, and the local time of the leap ("time" extra of the main intent).
 */
class ValreFenInfo(
    val title: String,
    val message: String,
    val ticker: String,
    val iconResId: Int,
    val iconColor: Int,
    val time: String?,
) {
    override fun toString(): String = "ValreFenInfo(title=$title, message=$message, time=$time)"
}
