/*
 * Records which locations were added, changed or removed, and saves them to the database in
 * background batches; it also converts location-manager state to and from JSON. listen()
 * subscribes to LocationInfoCollection events, and each event records an id in addedIds or
 * removedIds and schedules validateThread, whose run calls startWrite. startWrite starts mainTask
 * and runs at most one WriteTask at a time. When that task finishes, writeFinishedListener either
 * starts a new batch for edits that arrived in the meantime or clears writeTask and marks mainTask
 * done. The pending lists and the dirty flag are shared by the event handlers and the finish
 * listener, and they are swapped for fresh lists each time a batch is taken. readJson restores
 * recent locations and settings, and toJsonString builds the document that a batch stores under
 * the "location" map entry.
 */
package app.location

import app.config2.Action
import app.config2.DebugFlags
import app.config2.Dispatcher
import app.config2.ErrorReporter
import app.config2.Log2
import app.db.DatabaseHolder
import app.json.JsonConverter
import app.json2.JsonUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.task2.CallbackTask
import rs.lib.task2.Task2
import rs.lib.task2.ThreadTask
import rs.lib.thread.ScheduledTask
import yo.lib.mp.model.location.DuplicateRecentLocationException

/**
 * locationManager must be enabled before listen or any write, because the checks in listen,
 * startWrite and createWriteTask throw IllegalStateException otherwise.
 */
class LocationRepository(val locationManager: LocationManager2) {
    /**
     * This is non-null while a batch runs, and startWrite returns early while it is set, so two
     * writes never overlap.
     */
    private var writeTask: Task2? = null
    /**
     * When this is set, the next batch serializes the whole toJsonString document, not just the
     * changed ids.
     */
    private var recentLocationsDirty = false
    private var ready = false
    private var listening = false
    /**
     * When this is true, most entry points first run the pending Dispatcher queue work through
     * flushIfNeeded, so any queued model updates are applied before state is read or recorded.
     */
    private var flushOnChange = false

    /**
     * mainTask is started by each startWrite call and reaches done only when no batch is running
     * and nothing is pending, so waiting on it covers every chained batch.
     */
    val mainTask = CallbackTask()
    /**
     * These ids have info JSON that is re-saved in the next batch; markChanged skips ids already
     * present, but addLocation does not.
     */
    private var addedIds = ArrayList<String>()
    private var removedIds = ArrayList<String>()

    /**
     * Every mark method schedules this runnable, so all edits reach the database through
     * startWrite.
     */
    private val validateRunnable = Action {
        startWrite()
    }

    private val validateThread = ScheduledTask(validateRunnable, "LocationRepository.validate")

    private fun startWrite() {
        flushIfNeeded()
        check(locationManager.isEnabled)
        if (writeTask != null) return
        // Restart is allowed so that mainTask can be started again after an earlier cycle has
        // already called done.
        mainTask.isRestartAllowed = true
        mainTask.start()
        // With nothing pending no write task is made, so mainTask is finished at once.
        val t = createWriteTask() ?: run {
            mainTask.done()
            return
        }
        writeTask = t
        t.start()
    }

    /**
     * Runs the Dispatcher's pending queue only when flushOnChange is set; otherwise it returns
     * without doing anything.
     */
    private fun flushIfNeeded() {
        if (!flushOnChange) return
        Dispatcher.queue().runPending()
    }

    /**
     * Takes a snapshot of the pending state into a WriteTask and resets that state, or returns
     * null when nothing is pending. For example, with addedIds=[a], removedIds=[] and
     * recentLocationsDirty false, the batch holds one parcel for a, an empty delete list and no
     * JSON.
     */
    private fun createWriteTask(): WriteTask? {
        check(locationManager.isEnabled)
        var hasChanges = false
        if (removedIds.isNotEmpty()) {
            hasChanges = true
        }

        val infos: List<LocationInfoParcel>?
        if (addedIds.isNotEmpty()) {
            hasChanges = true
            // Info JSON is serialized here on the calling thread, so the background task only
            // handles strings; fromIds throws if an id is no longer in the collection.
            infos = LocationInfoParcel.fromIds(addedIds)
        } else {
            infos = null
        }

        val locationJson: String?
        if (recentLocationsDirty) {
            hasChanges = true
            locationJson = toJsonString()
        } else {
            locationJson = null
        }

        if (!hasChanges) {
            return null
        }

        // The current list goes to the task and a fresh list replaces it, so edits made later go
        // into the next batch instead of changing this one.
        val removedIds = this.removedIds
        this.addedIds = ArrayList()
        this.removedIds = ArrayList()
        recentLocationsDirty = false

        val t = WriteTask(infos, removedIds, locationJson)
        t.setName("LocationRepository.write")
        // The listener is added for each task and removes itself when it runs, so it handles each
        // batch once.
        t.onFinishSignal.add(writeFinishedListener)
        return t
    }

    /**
     * Runs when a batch finishes, and chains batches until no edits remain before it releases
     * writeTask and completes mainTask.
     */
    private val writeFinishedListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            flushIfNeeded()
            val writeTask = checkNotNull(this@LocationRepository.writeTask)
            writeTask.onFinishSignal.remove(this)

            // check if changes were added while saving
            if (addedIds.size != 0 || removedIds.isNotEmpty() || recentLocationsDirty) {
                Log2.log("LocationRepository", "restarting write task ...");
                // restart save task
                val t = createWriteTask()
                // If createWriteTask returns null here, writeTask still points to the finished
                // task and mainTask is not marked done.
                if (t != null) {
                    addedIds = ArrayList()
                    this@LocationRepository.writeTask = t
                    t.start()
                }
                return
            }
            // mainTask finishes only once no write is running and no pending changes remain.
            this@LocationRepository.writeTask = null
            mainTask.done()
        }
    }

    /**
     * Runs on a worker thread and applies deletions, then info rows, then the JSON map entry, all
     * inside one database transaction.
     */
    private inner class WriteTask(
        private val parcels: List<LocationInfoParcel>?,
        private val deleteList: List<String>,
        private val locationJson: String?
    ) : ThreadTask() {
        override fun doRun() {
            val session = DatabaseHolder.instance
            session.transaction {
                // A rollback reports TransactionErrorAction; a commit runs the no-op action.
                afterRollback(TransactionErrorAction)
                afterCommit(TransactionNoOpAction)
                for (locationId in deleteList) {
                    session.locationQueries.delete(locationId)
                }
                // parcels is null when no ids were added or changed in this batch.
                if (parcels != null) {
                    for (parcel in parcels) {
                        session.locationQueries.rename(parcel.id, parcel.json)
                    }
                }

                // locationJson is null unless the recent-locations state was marked dirty.
                if (locationJson != null) {
                    session.jsonMapQueries.updateEntry("location", locationJson)
                }
            }
        }
    }

    /**
     * Pairs a location id with its serialized info so a write can run without touching the
     * collection.
     */
    data class LocationInfoParcel(
        val id: String,
        val json: String
    ) {
        companion object {
            fun fromIds(ids: List<String>): List<LocationInfoParcel> {
                val result = ArrayList<LocationInfoParcel>()
                for (id in ids) {
                    val info = LocationInfoCollection.getByIdOrThrow(id)
                    result.add(
                        LocationInfoParcel(
                            id,
                            info.toJsonString(),
                        )
                    )
                }
                return result
            }
        }
    }

    /**
     * Appends the id without checking for duplicates, unlike markChanged.
     */
    private fun addLocation(info: LocationInfo) {
        flushIfNeeded()
        addedIds.add(info.id)
        // Any new edit schedules a validate run.
        validateThread.scheduleRun()
    }

    private fun updateLocation(info: LocationInfo) {
        flushIfNeeded()
        Log2.log("LocationRepository", "onLocationInfoChanged: " + info.id)
        markChanged(info.id)
    }

    private fun removeLocation(info: LocationInfo) {
        flushIfNeeded()
        Log2.log("LocationRepository", "onLocationInfoRemoved: " + info.id)
        markRemoved(info.id)
    }

    /**
     * The id is also removed from addedIds, so a location deleted in this batch does not get its
     * info saved afterwards.
     */
    private fun markRemoved(id: String) {
        // if already in removed, skip
        if (!removedIds.contains(id)) {
            removedIds.add(id)
        }
        // drop a pending update for the removed location
        addedIds.remove(id)
        validateThread.scheduleRun()
    }

    private fun markChanged(id: String) {
        // if already pending to add, skip
        if (!addedIds.contains(id)) {
            addedIds.add(id)
        }
        validateThread.scheduleRun()
    }

    fun setFlushOnChange(value: Boolean) {
        flushOnChange = value
    }

    /**
     * Call this once, after locationManager is enabled; a second call throws.
     */
    fun listen() {
        check(!listening) {
            "Already listening to model"
        }
        check(locationManager.isEnabled)
        LocationInfoCollection.addedEvent.add(object : EventListener<LocationInfo> {
            override fun onEvent(p: LocationInfo?) {
                addLocation(checkNotNull(p))
            }
        })

        LocationInfoCollection.removedEvent.add(object : EventListener<LocationInfo> {
            override fun onEvent(p: LocationInfo?) {
                removeLocation(checkNotNull(p))
            }
        })

        LocationInfoCollection.getChangeEvent().add(object : EventListener<Event> {
            override fun onEvent(p: Event?) {
                // The change event is assumed to be a DeltaEvent that carries a
                // LocationInfoCollection.DeltaList; each delta id must still resolve, otherwise
                // getByIdOrThrow throws.
                val deltas = ((p as DeltaEvent).delta as LocationInfoCollection.DeltaList).infoDeltas
                for (d in deltas) {
                    updateLocation(LocationInfoCollection.getByIdOrThrow(d.id))
                }
            }
        })

        listening = true
    }

    /**
     * Writes the geo-location flag, the fixed home id, the selected id, the home provider state
     * and, if present, the IP location into parent.
     */
    fun writeGeoJson(parent: MutableMap<String, JsonElement>) {
        flushIfNeeded()
        JsonUtils.putBoolean(parent, "geoLocationEnabled", locationManager.isAutoLocation, false)
        JsonUtils.putString(parent, "homeLocationId", locationManager.getFixedHomeId())
        JsonUtils.putString(parent, "selectedId", locationManager.getHomeId())
        val geoLocationJson = LinkedHashMap<String, JsonElement>()
        locationManager.getHomeProvider().saveToJson(geoLocationJson)
        parent["geoLocation"] = JsonObject(geoLocationJson)
        val ipLocation = locationManager.getIpLocationInfo()
        if (ipLocation != null) {
            val json = LinkedHashMap<String, JsonElement>()
            ipLocation.saveToJson(json)
            parent["ipLocation"] = JsonObject(json)
        }
    }

    /**
     * Writes one object per entry in recentLocations into the "location" array, flagging
     * favorites. Entries with no info are reported and left out.
     */
    fun writeRecentLocationsJson(map: MutableMap<String, JsonElement>) {
        Log2.log("LocationManager", "writeRecentLocationsJson: " + locationManager.recentLocations.size)
        val locationArrayDoc = ArrayList<JsonElement>()
        val array = JsonArray(locationArrayDoc)
        map["location"] = array
        val writtenIds = ArrayList<String>()

        var firstRecentIndex = -1
        var lastFavoriteIndex = -1
        val n = locationManager.recentLocations.size
        var i = 0
        while (i < n) {
            val id = locationManager.recentLocations[i]
            // Every id in recentLocations must have an entry in the recent map, otherwise
            // checkNotNull throws.
            val recent = checkNotNull(locationManager.getRecentLocationMap()[id])
            val info = LocationInfoCollection.findById(id)
            if (info == null) {
                ErrorReporter.put("id", id)
                ErrorReporter.report(IllegalStateException("location info is null, save skipped"))
                i++
                continue
            }

            val location = LinkedHashMap<String, JsonElement>()
            JsonUtils.putString(location, "id", id)
            val isFavorite = recent.isFavorite
            if (isFavorite) {
                lastFavoriteIndex = i
            } else {
                if (firstRecentIndex == -1) {
                    firstRecentIndex = i
                }
            }

            // Favorites must come before recent entries. For example, with favorite at 0 and 1 and
            // recent at 2, lastFavoriteIndex is 1, which is less than firstRecentIndex 2, so
            // nothing happens. With recent at 0 and favorite at 1, 1 > 0 is reported, or throws
            // under STRICT_FAVORITES.
            if (lastFavoriteIndex != -1 && firstRecentIndex != -1) {
                if (DebugFlags.STRICT_FAVORITES && lastFavoriteIndex >= firstRecentIndex) {
                    throw IllegalStateException("Recent locations must be located below favorites")
                }
                if (lastFavoriteIndex > firstRecentIndex) {
                    ErrorReporter.put("f_r", "$lastFavoriteIndex, $firstRecentIndex")
                    ErrorReporter.report(RuntimeException("Recent locations must be located below favorites"))
                }
            }

            if (isFavorite) {
                JsonUtils.putBoolean(location, "isFavorite", true, false)
            }

            // The duplicate check only runs when CHECK_DUPLICATES is on, and writtenIds is filled
            // only in that case.
            if (DebugFlags.CHECK_DUPLICATES) {
                check(!writtenIds.contains(id)) {
                    "Duplicate location $id"
                }
                writtenIds.add(id)
            }
            locationArrayDoc.add(JsonObject(location))
            i++
        }
    }

    /**
     * Builds the document that readJson reads back: settings at the root, and recent locations
     * nested under "recentLocations".
     */
    fun toJsonString(): String {
        val rootJson = LinkedHashMap<String, JsonElement>()
        writeGeoJson(rootJson)
        val recentLocationJson = LinkedHashMap<String, JsonElement>()
        writeRecentLocationsJson(recentLocationJson)
        JsonUtils.putObject(rootJson, "recentLocations", JsonObject(recentLocationJson))
        return JsonUtils.toJsonString(JsonObject(rootJson))
    }

    /**
     * Recent locations are read before settings; readSettingsJson looks up home and selected ids
     * in LocationInfoCollection.
     */
    fun readJson(parent: JsonObject) {
        val recentJson = JsonUtils.getObject(parent, "recentLocations")
        readRecentLocationsJson(recentJson)
        readSettingsJson(parent)
    }

    fun readSettingsJson(json: JsonObject?) {
        flushIfNeeded()
        if (json == null) return
        // The fixed home is cleared first, so it stays null unless a valid homeLocationId is found
        // below.
        locationManager.setFixedHomeId2(null)
        locationManager.setAutoLocation(JsonUtils.getBoolean(json, "geoLocationEnabled", false))
        val geoLocationObj = JsonUtils.getByPath(json, "geoLocation")?.let {
            JsonConverter.toJsonObject(it)
        }
        val lastGeoLocationObj = JsonUtils.getByPath(json, "lastGeoLocation")?.let {
            JsonConverter.toJsonObject(it)
        }
        // The home provider is loaded and flushed only if at least one of the two geo objects is
        // present.
        if (geoLocationObj != null || lastGeoLocationObj != null) {
            locationManager.getHomeProvider().loadFromJson(geoLocationObj, lastGeoLocationObj)
            locationManager.getHomeProvider().flush()
        }
        val ipLocationJson = JsonUtils.getByPath(json, "ipLocation")?.let {
            JsonConverter.toJsonObject(it)
        }
        if (ipLocationJson != null) {
            var p = locationManager.getIpLocationInfo()
            // If no IP location holder exists yet, a new one is created and installed before it
            // loads the JSON.
            if (p == null) {
                p = LocationIdHolder()
                locationManager.setIpLocationInfo(p)
            }
            p.loadFromJson(ipLocationJson)
        }
        val homeLocationId = JsonUtils.getString(json, "homeLocationId")
        if (homeLocationId != null) {
            val info = LocationInfoCollection.findById(homeLocationId)
            if (info != null) {
                try {
                    locationManager.setFixedHomeId2(homeLocationId)
                } catch (e: DuplicateRecentLocationException) {
                    Log2.logException(e)
                    ErrorReporter.report(e)
                }
            } else {
                Log2.warn("home not found in LocationInfoCollection, homeId=$homeLocationId")
            }
        }
        // If the resolved selected id has no info, selection falls back to the fixed home id, or
        // to "#home" when there is no fixed home.
        val selectedId = JsonUtils.getString(json, "selectedId")
        if (selectedId != null) {
            val resolvedId = locationManager.resolveId(selectedId)
            val actualId = if (LocationInfoCollection.findById(resolvedId) != null) {
                selectedId
            } else {
                Log2.warn("selectedId not found in LocationInfoCollection, resolvedSelectedId=$resolvedId")
                locationManager.getFixedHomeId() ?: "#home"
            }
            locationManager.setHomeId(actualId)
        }
    }

    /**
     * Rebuilds the recent list from JSON. It skips entries that are not objects, have no info or
     * were already added, and reports each skip. It throws when an id is missing or the normalized
     * id lacks the "gn:" prefix.
     */
    fun readRecentLocationsJson(json: JsonObject?) {
        flushIfNeeded()
        if (json == null) return
        val recentArray = JsonUtils.getByPath(json, "location") as JsonArray
        // At most 70 entries are read; for an array of 100, indices 0 to 69 are read and the rest
        // are ignored.
        val n = recentArray.size.coerceAtMost(70)
        // Only the list is replaced here; entries are added to the existing recent map, and the
        // already-added check also consults that map.
        locationManager.setRecentLocations(ArrayList())
        var needsSort = false
        if (n > 0) {
            var firstRecentIndex = -1
            var lastFavoriteIndex = -1
            var i = 0
            while (i < n) {
                val element = recentArray[i]
                if (element !is JsonObject) {
                    ErrorReporter.put("ob", element.toString())
                    ErrorReporter.report(IllegalStateException("LocationManager.readRecentLocationsJson()"))
                    i++
                    continue
                }
                val recentItem = element
                val id = JsonUtils.getString(recentItem, "id") ?: throw NullPointerException("id is null")
                val isFavorite = JsonUtils.getBoolean(recentItem, "isFavorite", false)
                val resolvedId = LocationIds2.normalizeId(id)
                if (LocationInfoCollection.findById(resolvedId) == null) {
                    Log2.warn("LocationManager.readRecentLocationsJson() info missing, location restore skipped, id=$resolvedId");
                    ErrorReporter.put("id", resolvedId)
                    ErrorReporter.report(IllegalStateException("info missing, location restore skipped"))
                    i++
                    continue
                }
                check(resolvedId.startsWith("gn:")) { "gn missing, id=" + resolvedId }
                if (locationManager.getRecentLocationMap()[resolvedId] != null) {
                    ErrorReporter.put("id", resolvedId)
                    ErrorReporter.report(IllegalStateException("Location is already added"))
                    i++
                    continue
                }
                if (isFavorite) {
                    lastFavoriteIndex = i
                } else {
                    if (firstRecentIndex == -1) {
                        firstRecentIndex = i
                    }
                }
                if (lastFavoriteIndex != -1 && firstRecentIndex != -1) {
                    if (DebugFlags.STRICT_FAVORITES && lastFavoriteIndex >= firstRecentIndex) {
                        throw IllegalStateException("Recent locations must be located below favorites")
                    }
                    if (lastFavoriteIndex > firstRecentIndex) {
                        ErrorReporter.put("f_r", "$lastFavoriteIndex, $firstRecentIndex")
                        ErrorReporter.report(
                            RuntimeException(
                                "Recent locations must be located below favorites",
                            )
                        )
                    }
                    // needsSort is set once both a favorite and a recent entry have been seen,
                    // even when they are already in the right order.
                    needsSort = true
                }
                locationManager.recentLocations.add(resolvedId)
                locationManager.getRecentLocationMap()[resolvedId] = LocationManager2.RecentLocation(isFavorite)
                i++
            }
        }
        if (needsSort) {
            val recentLocations = locationManager.recentLocations
            if (recentLocations.size > 1) {
                // favorites first, recent locations below
                recentLocations.sortWith(Comparator { id1: String, id2: String ->
                    val isFavorite1 = checkNotNull(locationManager.getRecentLocationMap()[id1]).isFavorite
                    val isFavorite2 = checkNotNull(locationManager.getRecentLocationMap()[id2]).isFavorite
                    compareValues(if (!isFavorite1) 1 else 0, if (!isFavorite2) 1 else 0)
                })
            }
        }
    }

    /**
     * The next batch will include the full JSON document; the write is scheduled at once.
     */
    fun markRecentLocationsDirty() {
        recentLocationsDirty = true
        validateThread.scheduleRun()
    }

    fun setReady(value: Boolean) {
        ready = value
    }

    fun isReady(): Boolean {
        return ready
    }

    companion object {
        /**
         * Reports the failure only; the batch's pending lists were already cleared when the task
         * was created.
         */
        private val TransactionErrorAction: () -> Unit = {
            ErrorReporter.report(
                IllegalStateException(
                    "LocationRepository transaction error, LocationManager state was not saved.",
                )
            )
        }
        private val TransactionNoOpAction: () -> Unit = {}
    }
}
