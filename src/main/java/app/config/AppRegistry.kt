package app.config

import app.location.LocationManager2
import rs.lib.task2.CompositeTask
import yo.lib.mp.gl.landscape.model.LandscapeRepository

/**
 * Registry of the subsystems.
 */
object AppRegistry {
    /**
     * Process-wide singletons. The lateinit members must be assigned before first use.
     */
    @JvmField
    val adOwners = AdOwners()
    val billing = LocationManager2()
    val trialState = TrialState()
    @JvmField
    val landscapeRepository = LandscapeRepository()
    val initTask = InitTask()
    lateinit var options: SettingsStore
    lateinit var remoteConfig: RemoteConfig
    lateinit var randomLandscapeController: ItemInfo
    lateinit var landscapeManager: LandscapeManager
    @JvmField
    var loaded = false


    @JvmField
    var licenseType: EditionType = EditionType.UNLIMITED
    @JvmField
    var store: StoreType = StoreType.PLAY_STORE

    @JvmStatic
    fun initialize() {
        billing.start()
        landscapeRepository.start()
    }

    /**
     * Cannot be cancelled. It waits for billing persistence and the landscape load.
     */
    class InitTask : CompositeTask() {
        override fun doInit() {
            isCancellable = false
            add(billing.persistence)
            add(landscapeRepository.requestLoadTask())
        }
    }

    @JvmStatic
    val isFree: Boolean
        get() = licenseType == EditionType.FREE
}
