package store

/**
 * One row of the landscape table: what the app keeps about a landscape between runs (new and
 * notified flags, like status, trial counters, orientation and view settings, server info).
 * Booleans are stored as 0/1.
 */
data class HistoryRecord(
    val id: String,
    val isNew: Long,
    val isNotified: Long,
    val likeStatus: Long,
    val isRedownloadPending: Long,
    val timestamp: Long?,
    val orientationInfo1Json: String?,
    val orientationInfo2Json: String?,
    val filesExpirationGmt: Long,
    val trialDaysCounter: Long,
    val reserved: Long,
    val trialTimestamp: Long,
    val serverInfoJson: String?,
    val viewsJson: String?,
    val customJson: String?,
    val rewardedTrial: Long,
    val openCounter: Long,
)
