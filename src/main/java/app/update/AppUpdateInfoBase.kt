package app.update

/**
 * What the store says about an update of the app (values as in Play Core: updateAvailability 2 =
 * available, 3 = in progress; installStatus 11 = downloaded).
 */
interface AppUpdateInfoBase {
    fun isUpdateTypeAllowed(updateType: Int): Boolean

    fun installStatus(): Int

    fun updateAvailability(): Int
}
