package app.widget.store

/**
 * A row of json_map: a JSON text stored under a key.
 */
data class JsonMap(val id: String, val value: String)
