package app.config

import app.location.LocationInfoCollection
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

    /**
     * The home location lies where the GDPR applies (the EU, the EEA, the UK and Switzerland), so
     * ads need the user's consent. False while there is no home location.
     */
    @JvmStatic
    fun isGdprRegion(): Boolean {
        val homeId = billing.getHomeLocationId() ?: return false
        val info = LocationInfoCollection.findById(homeId) ?: return false
        return GDPR_COUNTRY_IDS.contains(info.getCountryId())
    }

    /**
     * Geoname ids of those countries (the UK also by its four parts).
     */
    private val GDPR_COUNTRY_IDS = hashSetOf(
        "2782113", "2802361", "732800", "3202326", "146669", "3077311", "2623032", "453733",
        "660013", "3017382", "2921044", "390903", "719819", "2963597", "3175395", "458258",
        "597427", "2960313", "2562770", "2750405", "798544", "2264397", "798549", "3057568",
        "3190538", "2510769", "2661886", "2629691", "3042058", "3144096", "2658434",
        "2635167", "6269131", "2638360", "2634895", "2641364",
    )
}
