package ads

import yo.lib.mp.gl.landscape.model.LandscapeInfo

/**
 * What a watched rewarded video gives for a premium landscape: a new trial of REWARD_DAYS days.
 * The caller sets the trial start time and saves the info.
 */
object TrialRewards {
    const val REWARD_DAYS = 3

    @JvmStatic
    fun applyReward(info: LandscapeInfo, outcome: RewardVideo.RewardVideoOutcome) {
        // Only a video watched to the end earns the reward.
        if (!outcome.isRewarded) return
        info.isRewardedTrial = true
        info.trialDaysCounter = REWARD_DAYS
    }
}
