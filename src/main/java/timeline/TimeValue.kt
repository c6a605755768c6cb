package timeline

/**
 * One point of a time line: its label, whether it is the current (live) time, its time in GMT
 * milliseconds and its position along the line from 0 to 1 (null when not placed).
 */
data class TimeValue(
    val label: String,
    val isCurrent: Boolean,
    val time: Long,
    val position: Float?
) {
    /**
     * The position as a plain number, 0 when not placed.
     */
    val value: Float
        get() = position ?: 0f
}
