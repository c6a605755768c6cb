/*
 * Reads the stored locations and the "location" jsonMap entry inside one database transaction,
 * then rebuilds LocationInfoCollection from them. doRun registers its afterRollback and
 * afterCommit handlers before the two queries that fill the locations map and cityId. After
 * commit, loadLocations registers each stored record, with a city ahead of the location that needs
 * it, plus a built-in default, and the repository reads the stored JSON. doFinish calls the
 * manager's afterLoad only when the task succeeded.
 */
package app.location
import app.state.IdUtils

import java.util.HashMap

import app.config2.ErrorReporter
import app.db.DatabaseHolder
import app.json.JsonConverter
import app.json2.JsonUtils
import app.math.AppUtil
import app.widget.store.StoreRecord
import app.widget.store.StoreTask
import rs.lib.mp.RsError
import rs.lib.task2.TaskEvent
import rs.lib.task2.ThreadTask

class LocationLoadTask(locationManager: LocationManager2) : ThreadTask() {
    private val locationManager: LocationManager2
    /**
     * Filled by doRun's query and keyed by each row's id; it is empty when nothing is stored.
     */
    private val locations = HashMap<String, StoreRecord>()
    private var cityId: String? = null

    init {
        this.locationManager = locationManager
    }

    fun loadLocations(locationMap: HashMap<String, StoreRecord>) {
        // Runs on the load's worker thread, from the commit of doRun()'s transaction: the check
        // fails on the main queue.
        AppUtil.assertNotWorkerThread()
        // HashMap order is not fixed, so a city may be registered while handling a location that
        // needs it. Its own entry then finds it present and is not added again.
        for ((key, info) in locationMap) {
            var loc: LocationInfo = LocationInfo.fromJson(info.json)
            val data = loc.serverInfo
            if (data.hasCity()) {
                val id = IdUtils.normalizeId(data.getCityId())
                // A city must be in the registry before its location; if the stored map lacks the
                // city, that entry is skipped and loading goes on with the remaining entries.
                if (LocationInfoCollection.findById(id) == null) {
                    // The lookup uses the normalized city id, so it matches only keys stored in
                    // that form.
                    val cityInfo = locationMap[id]
                    if (cityInfo == null) {
                        val log = ErrorReporter
                        log.putString("id", key)
                        log.putString("cityId", id)
                        val error = IllegalStateException("cityInfo missing")
                        log.report(error)
                        continue
                    }
                    val cityLoc: LocationInfo = LocationInfo.fromJson(cityInfo.json)
                    val reg = LocationInfoCollection
                    reg.addInfo(cityLoc)
                }
            }

            // Records already present, such as cities added above, are kept, and the parsed copy
            // is dropped.
            if (LocationInfoCollection.findById(key) == null) {
                val reg = LocationInfoCollection
                reg.addInfo(loc)
            }
        }

        // The built-in Oxford location is always registered
        if (!locationMap.containsKey("gn:2640729")) {
            val content =
                    """        {
            "landscape": "com.yowindow.village",
		    "server": {
                "id": "gn:2640729",
                "name": "Oxford",
                "path": "2635167/6269131/2640729",
                "latitude": "51.75",
                "longitude": "-1.26",
                "e_time_zone": "01:00",
                "season_map": "02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter",
                "icao": "EGTK",
                "e_digest": "c2f98733a6e2bbcce98286a1694b0d47_01:00"
            }
        }"""
            val oxfordJson = JsonUtils.parse(content)
            val oxfordNode = JsonConverter.toJsonObject(oxfordJson)
            val rec = LocationInfo(null)
            // readJson must accept the built-in text; a false result throws.
            if (!rec.readJson(oxfordNode)) throw RuntimeException("oxford data are broken")
            LocationInfoCollection.addInfo(rec)
        }
    }

    fun getCityId(): String? {
        return cityId
    }

    fun getLocationManager(): LocationManager2 {
        return locationManager
    }

    fun setCityId(cityId: String?) {
        this.cityId = cityId
    }

    override fun doFinish(e: TaskEvent) {
        // After an error finish from rollback nothing was loaded, so there is nothing to apply.
        if (!isSuccess) return
        locationManager.afterLoad()
    }

    override fun doRun() {
        val database: StoreTask = DatabaseHolder.get()
        // The handlers are registered first and run after the body below commits, so they see
        // locations and cityId already filled.
        database.transaction {

            afterRollback {
                ErrorReporter.report(IllegalStateException("jsonMap transaction error, LocationManager properties were not loaded."))
                // errorFinish makes isSuccess false, so doFinish skips afterLoad.
                errorFinish(RsError("error", "Error"))
            }

            afterCommit {

                // True when no location rows are stored.
                locationManager.properties.isFirstLaunch = locations.isEmpty()
                loadLocations(locations)
                if (cityId != null) {
                    // The stored "location" value is the repository's JSON (home, selection,
                    // recents), despite the field name cityId.
                    val obj = JsonUtils.parseObject(cityId!!)
                    locationManager.getRepository().readJson(obj)
                }
            }

            val manager = database.jsonMapQueries
            // A missing "location" row leaves cityId null, so the repository is not read.
            var item = manager.get("location")
            setCityId(item.executeAsOneOrNull()?.value)

            val query = database.locationQueries.selectAll()
            val map = query.executeAsList()
            for (k in map) {
                locations[k.id] = k
            }
        }
    }
}
