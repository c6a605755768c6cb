package app.widget.store

/**
 * A row of appdata_files: a downloaded data file and when it may be purged (GMT text).
 */
data class AppdataFile(val path: String, val expirationGmt: String)
