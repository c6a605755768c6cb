package app.widget.store

/**
 * A row of landscape_group: one showcase group, its server JSON and its local state JSON.
 */
data class LandscapeGroup(
    val id: Long,
    val groupId: Long,
    val showcaseId: Long,
    val serverJson: String,
    val json: String
)
