package app.widget.store

/**
 * A row of the history store, in the column order of HistoryLog.insert.
 */
data class HistoryEntry(
    val id: String,
    val startedAt: Long,
    val endedAt: Long,
    val totalTime: Long,
    val moveTime: Long,
    val speed: Long?,
    val title: String?,
    val details: String?,
    val distance: Long,
    val duration: Long,
    val recordedAt: Long,
    val syncedAt: Long,
    val sportCode: String?,
    val activityKey: String?,
    val payload: String?,
    val updatedAt: Long,
    val deletedAt: Long
)
