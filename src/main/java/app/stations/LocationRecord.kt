package app.stations

/**
 * One property row of the weather settings screen: its id (0 current weather, 1 forecast,
 * 5 location), title, summary (the chosen provider's name for the forecast row; empty means
 * the screen works out a summary itself) and whether it is shown.
 */
class LocationRecord @JvmOverloads constructor(
    @JvmField var visible: Boolean,
    @JvmField var id: Int = 0,
    @JvmField var title: String? = null
) {
    @JvmField
    var summary: String? = null

    /** The name of the provider chosen for this row; shown as its summary. */
    var providerName: String?
        get() = summary
        set(value) {
            summary = value
        }

    override fun toString(): String = "id=$id, title=$title, summary=$summary, visible=$visible"
}
