package store

/**
 * The one row of the showcase table: the showcase id, its version timestamp, group count, when
 * the version was last checked, and the server JSON it was built from.
 */
data class ShowcaseEntity(
    val id: Long,
    val timestamp: String,
    val groupCount: Long,
    /** Written as 0. */
    val reserved: Long,
    val versionCheckTimestamp: Long,
    val serverJson: String?,
) {
    val serverJsonString: String?
        get() = serverJson
}
