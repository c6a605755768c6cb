/*
 * Sends one analytics event per rewarded-video outcome, with the landscape id, the result code and
 * whether that code unlocked the landscape.
 */
package app.locationsearch

import app.config2.Analytics
import yo.lib.mp.gl.landscape.model.LandscapeInfo

/**
 * Analytics of rewarded videos watched to unlock a landscape.
 */
object RewardedVideoStats {
    @JvmStatic
    fun report(landscapeInfo: LandscapeInfo, result: RewardedVideoWithFallbackController.Result) {
        // All values are strings; "unlocked" is true only for CODE_REWARDED.
        val params = mapOf(
            "landscape" to landscapeInfo.id,
            "code" to result.code.toString(),
            "unlocked" to result.isUnlocked.toString()
        )
        Analytics.logEvent("rewarded_video_landscape", params)
    }
}
