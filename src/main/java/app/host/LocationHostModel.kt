/*
 * Holds the app's location state: the shared user profile (also exposed as the location manager),
 * the widget configuration, the session, a resettable clock and the weather icon picker.
 * initialize loads startup options once and repairs a missing home location. startLocationTracking
 * then enables LocationInfoCollection and listens for deltas, which update landscape flags.
 * purgeUnusedLocations removes stored infos that are unreachable from home, recents, widgets, the
 * IP or fixed home, or their regions, and that also lack station, landscape and name data.
 * configureServer spreads clients at random over API and location hosts unless debug pins them.
 */
package app.host

import android.content.pm.PackageManager
import app.config.AppRegistry
import app.config.StoreType
import app.config2.DebugFlags
import app.config2.Dispatcher
import app.config2.ErrorReporter
import app.config2.Log2
import app.core.HostController
import app.device2.Assertions
import app.location.LocationIds2
import app.location.LocationInfo
import app.location.LocationInfoCollection
import app.location.LocationInfoDelta
import app.location.LocationManager2
import app.location2.WorkerLocationInfoDownloader
import app.math.AppUtil
import app.settings2.DebugSettings
import app.settings2.GeneralOptions
import app.widget.WidgetConfig
import landscape.url.LandscapeUrls
import core.AppContext
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.ValueEvent
import server.ServerConfig
import yo.lib.gl.ui.weather.WeatherIconPicker
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection

class LocationHostModel {
    /**
     * Loaded in initialize, initialized in startLocationTracking, and cleared by the location
     * listener after each delta batch.
     */
    val startup = OptionsSync(this)
    @get:JvmName("userProfileValue")
    val userProfile = AppRegistry.billing

    /**
     * The location manager of the app; the same object as userProfile.
     */
    @get:JvmName("locationManagerValue")
    val locationManager: LocationManager2
        get() = userProfile

    fun getUserProfile(): LocationManager2 = userProfile

    fun getLocationManager(): LocationManager2 = userProfile
    private var initialized = false

    @get:JvmName("locationsListValue")
    val locationsList = WidgetConfig()

    fun getLocationsList(): WidgetConfig = locationsList

    /** Where the locations are shown (widgets log here); the same object under both names. */
    val session = LocationSession()

    fun getAnalytics(): LocationSession = session

    /** Fails unless called on the main thread, where the model lives. */
    fun checkThread() = AppUtil.assertThread()

    /**
     * Makes the model usable from a screen: initializes it when that has not happened yet, on the
     * main thread (a GL screen asks from its own thread).
     */
    fun prepare() {
        // The initialized check runs inside the posted block, so it sees the flag as it stands on
        // the main thread when the block runs.
        Dispatcher.getMainThreadController().execute {
            if (!initialized) {
                initialize()
            }
        }
    }


    /**
     * The model's clock in ms: it runs from the time last set (0 at start); the debug panel rewinds it.
     */
    val timer = ModelTimer()

    /**
     * getTime returns base plus the wall time elapsed since the last setTime; for example,
     * setTime(1000) followed 500 ms later gives 1500. Before any setTime, it counts ms since
     * construction.
     */
    class ModelTimer {
        private var base = 0L
        private var setAt = System.currentTimeMillis()

        fun setTime(time: Long) {
            base = time
            setAt = System.currentTimeMillis()
        }

        fun getTime(): Long = base + System.currentTimeMillis() - setAt
    }

    val iconPicker = WeatherIconPicker()

    val weatherIconPicker: WeatherIconPicker
        get() = iconPicker
    /**
     * Pending dispatcher work is flushed before the delta is read. The event value must be a
     * DeltaList; each info delta updates landscape flags, then startup.clearLocations runs once
     * per event.
     */
    private val locationListener =
        EventListener { e: Event ->
            Dispatcher.instance.runPending()
            val delta =
                (e as ValueEvent).value as LocationInfoCollection.DeltaList
            Log2.info("onLocationInfoCollectionChange(), delta...\n$delta")
            for (infoDelta in delta.infoDeltas) {
                updateLandscapeInfo(infoDelta)
            }
            startup.clearLocations()
        }

    init {
        userProfile.setObserver(WorkerLocationInfoDownloader())
    }

    /**
     * Home and recent ids are added as stored. The home country, the IP location (converted to a
     * global id) and widget locations follow, and the set drops duplicates. Widget entries with
     * the id "#home" are skipped, and a non-null IP info must carry a location id or checkNotNull
     * throws.
     */
    private fun collectPrimaryLocationIds(): MutableSet<String> {
        val ids = HashSet<String>()

        ids.add(userProfile.homeLocationId)
        ids.addAll(userProfile.recentLocations)

        val context = userProfile.homeProvider.countryId
        if (context != null && !ids.contains(context)) {
            ids.add(context)
        }

        val ipLocationInfo = userProfile.ipLocationInfo
        if (ipLocationInfo != null) {
            val globalId = LocationIds2.toGlobalId(
                checkNotNull(ipLocationInfo.locationId)
            )
            if (!ids.contains(globalId)) {
                ids.add(globalId)
            }
        }

        for (entry in locationsList.widgets) {
            if (Assertions.isEqual(entry.locationId, "#home")) continue
            ids.add(entry.locationId)
        }
        return ids
    }

    /**
     * Extends the primary set with the fixed home and the IP location (here a null id is skipped),
     * then with every known info that has a station, a landscape or a name.
     */
    private fun collectAllLocationIds(): MutableSet<String> {
        val ids = collectPrimaryLocationIds()
        val billing = this.userProfile
        val fixedHomeId = billing.fixedHomeId
        var locationId: String
        if (fixedHomeId != null) {
            ids.add(LocationIds2.toGlobalId(fixedHomeId))
        }
        val ipLocationInfo = billing.ipLocationInfo
        if (ipLocationInfo != null) {
            val gn = ipLocationInfo.locationId
            if (gn != null) {
                ids.add(LocationIds2.toGlobalId(gn))
            }
        }

        val map = LocationInfoCollection.getInfoMap()
        for (entry in map.entries) {
            locationId = LocationIds2.toGlobalId(entry.key)
            val info = entry.value
            val provider = info.getStationInfo()
            val landscapeId = info.getLandscape()
            if (provider == null && landscapeId == null && !info.hasName()) continue
            if (ids.contains(locationId)) continue
            ids.add(locationId)
        }

        // Region ids go into a separate set that is added after the loop, because adding to ids
        // while iterating it would throw ConcurrentModificationException. Ids with no info are
        // logged and add no region.
        val regionIds = HashSet<String>()
        for (id in ids) {
            val info = LocationInfoCollection.findById(id)
            if (info == null) {
                Log2.warning("info is null, locationId=" + id + ", fixedHomeId=" + fixedHomeId)
                continue
            }
            var regionId = info.serverInfo.regionId
            if (regionId != null) {
                regionIds.add(LocationIds2.toGlobalId(regionId))
            }
        }
        ids.addAll(regionIds)
        return ids
    }

    /**
     * For each landscape item of the delta, the info is fetched by short URL, or created and
     * stored. A default item is cleared and its info marked new; if the delta is for the home
     * location, the info is also marked not notified. A hidden item is cleared and marked for
     * redownload. Each info is applied, then the collection once at the end.
     */
    private fun updateLandscapeInfo(delta: LocationInfoDelta) {
        val userProfile = HostController.instance.model.userProfile
        val locationId = delta.id
        var infoList = delta.getLandscapeItems()
        for (item in infoList) {
            val id = LandscapeUrls.buildShortUrl(item.shortId)
            var info = LandscapeInfoCollection.get(id)
            if (info == null) {
                info = LandscapeInfo(id)
                LandscapeInfoCollection.put(info)
            }
            if (item.isDefault) {
                Log2.info("isNew, id=" + item.shortId)
                item.isDefault = false
                info.isNew = true
                if (userProfile.homeLocationId == locationId) {
                    info.isNotified = false
                }
            } else if (item.isHidden) {
                Log2.info("isReloadPending, id=" + item.shortId)
                item.isHidden = false
                info.isRedownloadPending = true
            }
            info.apply()
        }
        LandscapeInfoCollection.apply()
    }

    private fun pickLocationServer() : String {
        // Even split: Math.random below 0.5 picks the first location host.
        return if (Math.random() < 0.5) locationServer1 else locationServer2
    }

    /**
     * Math.random is in [0, 1), so each quarter maps to one host: r = 0.3 gives androidServer3 and
     * r = 0.8 gives androidServer1.
     */
    private fun pickAndroidServer() : String {
        var r = Math.random()
        var result : String
        result = when {
            r < 0.25 -> androidServer2
            r < 0.5 -> androidServer3
            r < 0.75 -> androidServer4
            else -> androidServer1
        }

        return result
    }

    /**
     * In debug builds the random host is replaced by the beta host, and a debug server URL
     * overrides the whole address. The URL and client id configure ServerConfig before the version
     * and params are set.
     */
    fun configureServer() {
        var server : String
        server = pickAndroidServer()
        if (DebugFlags.debug) {
            server = betaServer
        }

        var serverUrl = "https://" + server + ".weatherhost.example"
        if (DebugFlags.debug && DebugSettings.getServerUrl() != null) {
            serverUrl = DebugSettings.getServerUrl()
        }
        val clientId = GeneralOptions.getString2("client_id")
        ServerConfig.configure(serverUrl, clientId)

        ServerConfig.version = 2
        val params = ServerConfig.params
        params["client"] = clientType
        try {
            val app = AppContext.Instance.app
            // A missing package info for the app's own package is rethrown unchecked, which aborts
            // configuration.
            val info = app.context.packageManager.getPackageInfo(app.context.packageName, 0)
            params["build"] = info.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            throw RuntimeException(e)
        }

        val distroStore = AppRegistry.store

        if (distroStore === StoreType.HUAWEI) {
            params["hms"] = null
        }

        // LandscapeUrls defaults are taken after the client, build and store params are set, so
        // they include them.
        LandscapeUrls.defaultParams = Assertions.copy(params)

        // The location host is chosen independently of the API host, with the same debug override.
        server = pickLocationServer()
        if (DebugFlags.debug) {
            server = locationServerBeta
        }

        ServerConfig.locationServerUrl = "https://" + server + ".weatherhost.example"
    }

    /**
     * Must not run on a worker thread, and only once. The flag is set before startup.load, so a
     * failing load still blocks a retry. A missing home info throws in debug builds; otherwise it
     * is reported with the home id tag and the home is reset to the default.
     */
    fun initialize() {
        AppUtil.assertNotWorkerThread()
        if (initialized) {
            throw IllegalStateException("Already initialized")
        }
        initialized = true
        startup.load()
        val homeId = userProfile.homeLocationId
        val homeInfo = LocationInfoCollection.findById(homeId)
        if (homeInfo == null) {
            ErrorReporter.setTag("homeId", homeId)
            val e = IllegalStateException("homeInfo is null, Oxford assigned")
            if (DebugFlags.debug) {
                throw e
            }
            ErrorReporter.report(e)
            AppRegistry.billing.resetToDefaultHome()
        }
    }

    /**
     * Candidates are map keys whose global id is neither in collectAllLocationIds nor equal to the
     * global id of "2640729". They are gathered into a list first, so removal does not touch the
     * map while it is iterated.
     */
    fun purgeUnusedLocations() {
        var list: MutableList<String>
        val locationIds: MutableSet<String> = collectAllLocationIds()
        val data: MutableMap<String, LocationInfo> = LocationInfoCollection.getInfoMap()
        list = ArrayList<String>()
        for (key in data.keys) {
            val globalId = LocationIds2.toGlobalId(key)
            val unused = locationIds.contains(globalId)
            if (unused || LocationIds2.toGlobalId(
                    "2640729"
                ) == LocationIds2.toGlobalId(globalId)
            ) {
                continue
            }
            list.add(globalId)
        }
        if (list.isEmpty()) {
            return
        }
        Log2.info("purgeLocations: unused " + list.size + " of " + data.size)
        // Each global id is mapped back to its map key. Removing the home location throws, and so
        // does removing an info whose server id is "gn:2640729", after its removal.
        for (globalId in list) {
            val id = LocationIds2.requireIdPart(globalId)
            val info = data[id]!!
            Log2.info("location purged, id=$id")
            if (info.id == userProfile.homeLocationId) {
                throw IllegalStateException("Attempt to delete home")
            }
            LocationInfoCollection.removeInfo(info)
            if (info.serverInfo.getId() == "gn:2640729") {
                throw IllegalStateException("removing Oxford")
            }
        }
    }

    /**
     * HostLoadTask calls this after the model is initialized. It initializes startup options,
     * enables the collection and subscribes the delta listener.
     */
    fun startLocationTracking() {
        startup.initialize()
        LocationInfoCollection.setEnabled(true)
        LocationInfoCollection.getChangeEvent().add(locationListener)
    }

    companion object {
        var verboseLogging = false
        @JvmField
        var serviceEnabled: Boolean = true
        /**
         * LocaleLoadTask falls back to English for any language code not in this list.
         */
        val supportedLocales: Array<String> = arrayOf(
            "en", "es", "ar", "fa", "bg", "id", "bs", "ca", "et", "eu", "nl", "de",
            "sk", "cs", "da", "fr", "pl", "hu", "sv", "it", "no", "tr", "hr", "sr", "mk", "sl", "ru",
            "uk", "ro", "pt", "fi", "sq", "lv", "el", "ja", "ko",
            "chs",
            "cht",
            "vi",
            "be"
        )
        private val clientType = "android"
        private val androidServer1 = "android1"
        private val androidServer2 = "android2"
        private val androidServer3 = "android3"
        private val androidServer4 = "android4"
        private val betaServer = "beta"
        private val locationServer1 = "location1"
        private val locationServer2 = "location2"
        private val locationServerBeta = "beta_location"
    }
}
