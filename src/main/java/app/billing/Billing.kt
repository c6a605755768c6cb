package app.billing

import app.config.AppRegistry
import app.config.TrialState

/**
 * Entry to the licence state for code that asks "billing" about it; the state itself is the
 * registry's trial state (purchases are not verified here: an unpaid user stays free).
 */
class Billing private constructor() {
    fun getTrialState(): TrialState = AppRegistry.trialState

    companion object {
        @JvmField
        val instance = Billing()
    }
}
