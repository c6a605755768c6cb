/*
 * Downloads the server's details for one location and, when needed, for its city, then merges them
 * into LocationInfoCollection. doInit starts a primary JsonDownloadTask as a child. Its finish
 * callback checks the reply and passes the "l" node to onPrimaryTaskSuccess, which stores it in
 * myPrimaryLocationNode. When the location names a city that is unknown locally or has a changed
 * digest, requestCity starts a second child, and that child's listener registers the city and
 * calls applyLocation with it; otherwise applyLocation runs at once with no city. applyLocation
 * needs myPrimaryLocationNode to be set, and it leaves the merged record in myLocation for
 * getLocation.
 */
package app.location
import app.config2.CommentLink

import app.json2.JsonDownloadTask
import app.json.JsonConverter
import app.config2.ErrorReporter
import app.config2.Log2
import rs.lib.thread.ThreadUtil
import app.i18n.Localization
import app.id.LocationStateId
import app.math.HexUtil
import app.json2.JsonUtils
import rs.lib.task2.BaseTask
import rs.lib.task2.Task2
import rs.lib.task2.TaskEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.RsError
import server.ServerConfig
import kotlinx.serialization.json.JsonObject

/**
 * The request is fixed at construction and drives both URLs: the city request copies its
 * background, noCache and clientItem values.
 */
class LocationInfoDownloadTask(private val request: CommentLink) : BaseTask() {
    /**
     * Set only by requestCity, and read here only for the diagnostic message in
     * handleLocationNode.
     */
    private var cityTask: JsonDownloadTask? = null
    /**
     * Set in doInit, and used only in the exception message when applyLocation finds no primary
     * node.
     */
    private var primaryTask: JsonDownloadTask? = null
    /**
     * Read when each child download is built, so it must be set before doInit runs; false sets
     * forceReload on the download.
     */
    var useCache = false
        set(value) {
            field = value
        }
    /**
     * Stays null until applyLocation gets a usable id, and stays null if that step reports a
     * missing id and returns.
     */
    private var myLocation: LocationInfo? = null
    /**
     * Carries the primary reply's "l" node from onPrimaryTaskSuccess to applyLocation, which may
     * run later, after the city download.
     */
    private var myPrimaryLocationNode: JsonObject? = null

    /**
     * Request for a location point: its id or coordinates, background flag (current) and client
     * item (label).
     */
    constructor(point: LocationPoint) : this(CommentLink(point.getId()).apply {
        // Coordinates are copied only when the point has them, and composeUrl uses them only when
        // the id is null.
        if (point.hasCoordinates) setCoordinates(point.getLatitude(), point.getLongitude())
        isBackground = point.current
        clientItem = point.label
    })

    init {
        ThreadUtil.current().assertThread()
        this.name = "LocationInfoDownloadTask"
        this.label = "Loading location details..."
    }

    /**
     * Set on every primary finish, failed ones included, so the applyLocation exception can show
     * whether the callback ran at all.
     */
    private var myOnPrimaryTaskFinishCalled = false

    /**
     * The primary task's single finish callback, attached in doInit. A failed primary download
     * returns here without further action, and a null element is reported before the checks below.
     */
    private val finishCallback = object: Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task as JsonDownloadTask
            myOnPrimaryTaskFinishCalled = true
            if (!task.isSuccess) return
            if (task.element == null) {
                val log = ErrorReporter
                log.putBoolean("task.isCancelled()", task.isCancelled)
                log.putString("task.getUri()", task.url)
                log.report(IllegalStateException("task.getJson() is null, though task is success"))
            }

            val json = task.element
            // The !is test is also true for null, so a successful task with no element ends in
            // errorFinish too.
            if (json !is JsonObject) {
                val log = ErrorReporter
                log.putString("text", task.getCachedText())
                log.putString("url", task.url)
                log.report(IllegalStateException("Not a json object"))
                errorFinish(RsError("error", Localization.translate("Error"), "Not a json object"))
                return
            }
            onPrimaryTaskSuccess(JsonConverter.toJsonObject(json))
        }
    }

    /**
     * Listens on the city download's finish signal. Cancelling the city task cancels this whole
     * task, guarded so cancel is not repeated; a failed city download just returns.
     */
    private val eventListener = object: EventListener<Event> {
        override fun onEvent(event: Event?) {
            val task = (event as TaskEvent).task as JsonDownloadTask
            if (task.isCancelled) {
                if (!this@LocationInfoDownloadTask.isCancelled) {
                    this@LocationInfoDownloadTask.cancel()
                }
                return
            }
            if (!task.isSuccess) return
            val json = task.element
            // A null element is passed on as null, which makes handleLocationNode's check throw.
            handleLocationNode(if (json == null) null else JsonConverter.toJsonObject(json))
        }
    }

    /**
     * Here oldItems holds the landscapes just read from the server, and items holds those captured
     * before the read. A current landscape missing from the earlier list (by equals) is marked
     * isNew. One found there is marked isUpdated only if its version grew, for example from 3 to
     * 5. Both cases go into the delta's changedItems. Nothing is marked when either list is null,
     * as with a newly created location.
     */
    private fun updateItems(locationItem: LocationInfo, items: Array<Location2.Landscape>?) {
        val oldItems = locationItem.serverInfo.getLandscapes()
        if (oldItems == null || items == null) return
        val status = locationItem.getDelta()
        val list = items.toList()
        for (old in oldItems) {
            val index = list.indexOf(old)
            if (index == -1) {
                old.isNew = true
                status.changedItems.add(old)
                continue
            }
            val newItem = items[index]
            // Reset first so a flag from an earlier merge does not stay set when the versions are
            // equal.
            old.isUpdated = false
            if (newItem.version < old.version) {
                old.isUpdated = true
                status.changedItems.add(old)
            }
        }
    }

    private fun requestCity(cityId: String) {
        val cityRequest = CommentLink(cityId)
        cityRequest.isBackground = request.isBackground
        cityRequest.noCache = request.noCache
        if (request.clientItem == null) {
            // A missing clientItem is only reported; the city request still goes out with a null
            // one.
            ErrorReporter.report(IllegalStateException("myRequest.clientItem missing"))
        }
        cityRequest.clientItem = request.clientItem
        cityRequest.isBackground = request.isBackground
        val url = composeUrl(cityRequest)
        val task = JsonDownloadTask(url)
        task.forceReload = !useCache
        task.userCanRetryAfterError = userCanRetryAfterError
        task.onFinishSignal.add(eventListener)
        this.add(task)
        this.cityTask = task
    }

    /**
     * Registers or refreshes the city from the city reply's "l" node, then passes the city record
     * to applyLocation as the target of the tag hand-over. An existing record gets its serverInfo
     * overwritten and its delta marked as server-changed.
     */
    private fun handleLocationNode(json: JsonObject?) {
        val locationNode = JsonUtils.getObject(json, "l")
        checkNotNull(json) { "\n     locationNode is null, myCityTask.url=${cityTask?.url}, json...\n     $json\n     ".trimIndent() }
        var loc = LocationInfoCollection.findById(LocationIds2.normalizeIdOrNull(JsonUtils.getString(locationNode, "id")))

        if (loc != null) {
            loc.serverInfo.readJson(locationNode)
            loc.getDelta().setServer(true)
        } else {
            val state = Location(locationNode)
            loc = LocationInfo(state)
            LocationInfoCollection.addInfo(loc)
        }
        applyLocation(loc)
    }

    private fun applyLocation(locationItem: LocationInfo?) {
        // Throws when onPrimaryTaskSuccess never stored a node.
        val node: JsonObject? = myPrimaryLocationNode ?: throw IllegalStateException("myPrimaryLocationNode is null, request="+request+", myOnPrimaryTaskFinishCalled="+myOnPrimaryTaskFinishCalled+", myPrimaryTask.isSuccess()=" + (primaryTask?.isSuccess ?: "null"))
        val id = JsonUtils.getString(node, "id")
        val locationId = LocationIds2.normalizeIdOrNull(id)
        // An id that cannot be normalized is reported, and the method returns without setting
        // myLocation or flushing deltas.
        if (locationId == null) {
            val log = ErrorReporter

            log.putString("request", request.toString())
            log.putString("node", JsonUtils.toJsonString(myPrimaryLocationNode))
            log.report(IllegalStateException("LocationInfoDownloadTask.doFinish(), node.id is null" ))

            return
        }
        var loc = LocationInfoCollection.findById(locationId)
        var oldItems: Array<Location2.Landscape>? = null
        if (loc != null) {
            val info = loc.serverInfo
            // Captured before readJson overwrites serverInfo, so that updateItems can compare the
            // earlier landscapes with the new ones.
            oldItems = info.getLandscapes()
            info.readJson(myPrimaryLocationNode)
            loc.getDelta().setServer(true)
        } else {
            val info = Location(myPrimaryLocationNode)
            loc = LocationInfo(info)
            LocationInfoCollection.addInfo(loc)
        }
        myLocation = loc

        // Move the tag from this location over to its city when the city has none yet
        locationItem?.let { locationRecord ->
            val digest = loc.tag
            if (digest != null && locationRecord.tag == null) {
                locationRecord.tag = digest
                loc.tag = null
            }
        }
        updateItems(loc, oldItems)

        // apply and flushDeltas run on every merge that gets this far, including the second one
        // after a city download.
        loc.apply()

        LocationInfoCollection.flushDeltas()
    }

    /**
     * A null normalized id throws through error(). An unregistered city is fetched, and
     * applyLocation waits for that download. A registered city whose digest differs from
     * e_city_digest is fetched as well, but the location is also applied now, so applyLocation
     * runs twice. A registered city with no digest in the reply is reported and not fetched.
     */
    private fun onPrimaryTaskSuccess(json: JsonObject?) {
        checkNotNull(json) { "json is null" }
        val locationNode = JsonUtils.getObject(json, "l")
        val id = JsonUtils.getString(locationNode, "id")
        val locationId = LocationIds2.normalizeIdOrNull(id)
        if (locationId == null) {
            val nodeString = JsonUtils.toJsonString(locationNode)
            error("\n    id is null\n    locationNode...\n    $nodeString, json...\n    $json\n    ".trimIndent())
        }
        myPrimaryLocationNode = locationNode

        val cityId = JsonUtils.getString(locationNode, "city")
        val cityDigest = JsonUtils.getString(locationNode, "e_city_digest")
        if (cityId != null) {
            val loc = LocationInfoCollection.findById(cityId)
            if (loc == null) {
                requestCity(cityId)
                return
            } else if (cityDigest != null) {
                if (loc.serverInfo.getDigest() != cityDigest) {
                    requestCity(cityId)
                }
            } else {
                val log = ErrorReporter
                log.putString("request", request.toString())
                log.report(IllegalStateException("LocationInfoDownloadTask.onPrimaryTaskSuccess(), city digest missing"))
            }
        }
        applyLocation(null)
    }

    /**
     * The primary download uses onFinishCallback, while the city download uses onFinishSignal.
     */
    override fun doInit() {
        val url = composeUrl(request)
        val task = JsonDownloadTask(url)
        task.forceReload = !useCache
        task.userCanRetryAfterError = userCanRetryAfterError
        task.onFinishCallback = finishCallback
        add(task)
        this.primaryTask = task
    }

    fun getLocation(): LocationInfo? {
        return myLocation
    }

    fun getRequest(): CommentLink {
        return request
    }

    companion object {

        /**
         * Example: with an id and isBackground set, on server version 2 or later, the URL gains
         * "&id=<server id>&background&output=json&format=2" followed by the common parameters. An
         * id takes precedence over coordinates; with neither, only a log line is written.
         */
        private fun composeUrl(t: CommentLink): String {
            val config = ServerConfig
            val sb = config.createUrl()
            val version = ServerConfig.version
            if (version < 2) {
                sb.append("&detail=full")
            }

            val id = t.locationId
            if (id != null) {
                var s = LocationStateId.toServerId(id)
                sb.append("&id=")
                sb.append(s)
            } else if (t.hasCoordinates) {
                sb.append("&lat=")
                sb.append(LocationManager2.formatLatitude(t.latitude.toDouble()))
                sb.append("&lon=")
                sb.append(LocationManager2.formatLongitude(t.longitude.toDouble()))
            } else {
                Log2.log("poor ServerLocationInfoRequest")
            }

            if (t.isBackground) {
                sb.append("&background")
            }

            if (t.noCache) {
                // A fresh random hex value makes each such URL differ from any earlier one.
                val s = HexUtil.randomHex()
                sb.append("&no_cache=")
                sb.append(s)
            }

            if (t.clientItem != null) {
                sb.append("&citem=" + t.clientItem)
            }
            sb.append("&output=json&format=2").append(config.commonParams())
            return sb.toString()
        }
    }
}
