package app.widget.store

/**
 * A row of location: a location's info JSON under its id.
 */
data class StoreRecord(val id: String, val json: String)
