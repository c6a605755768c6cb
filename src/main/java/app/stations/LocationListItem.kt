package app.stations

open class LocationListItem (type: ItemType, val itemId: String, name: String, var summary: CharSequence?) : ListItem(type) {
    init {
        this.text = name
    }

    var weather: WeatherData? = null

    /**
     * Shorthand that always makes a TYPE_PROVIDER item.
     */
    constructor(id: String, name: String, summary: CharSequence?) : this(ItemType.TYPE_PROVIDER, id, name, summary)

    /**
     * Reads the inherited text, which init sets to the name; yields an empty string when text is
     * null.
     */
    val nameText: String
        get() = this.text?.toString() ?: ""

    override fun toString(): String {
        return super.toString() + ", id=" + this.itemId + ", type=" + this.type + ", name=" + this.nameText + ", w=" + this.weather
    }
}
