package app.widget.store

/**
 * A location row as listed by EntryRegistry: the location id and its info JSON.
 */
data class LocationRegistry(val id: String, val json: String)
