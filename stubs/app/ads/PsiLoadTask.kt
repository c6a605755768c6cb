// Stand-in for the ad network's launch interstitial load (ads can't be had here): no ad ever loads.
package app.ads

import rs.lib.task2.Task2

/**
 * Loads the interstitial shown after the splash, within timeoutMs. Without an ad network there is
 * nothing to load, so the task finishes at once and the launch goes on without an ad.
 */
class PsiLoadTask(val consent: AdConsent) : Task2() {
    @JvmField
    var timeoutMs = 0L

    override fun doStart() {
        done()
    }
}
