package ads

/**
 * Outcome codes of a rewarded video offer.
 */
object RewardVideo {
    /** The video was watched to the end: the reward is due. */
    const val REWARDED = 1
    /** The video could not be loaded. */
    const val LOAD_FAILED = 2
    /** No video is available right now (and no fallback). */
    const val NOT_AVAILABLE = 5
    /** The user closed the offer or the video before the end. */
    const val CANCELLED = 6

    class RewardVideoOutcome(val code: Int) {
        val isRewarded: Boolean
            get() = code != LOAD_FAILED && code != NOT_AVAILABLE && code != CANCELLED

        override fun toString(): String = "RewardVideoOutcome(code=$code)"
    }
}
