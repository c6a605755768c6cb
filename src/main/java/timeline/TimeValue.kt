package timeline

/**
 * One point of a time line: its label, whether it is the current ("live") moment, its time (ms)
 * and its position along the line (0..1).
 */
class TimeValue(
    val label: String,
    val isCurrent: Boolean,
    val time: Long,
    val position: Float?,
) {
    /** The position along the line, 0 when not placed. */
    val value: Float
        get() = position ?: 0f

    override fun toString(): String {
        return "TimeValue(label=$label, isCurrent=$isCurrent, time=$time, position=$position)"
    }
}
