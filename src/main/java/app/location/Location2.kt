/*
 * Holds one saved place: its id, name, path, optional city, coordinates, elevation, time zone
 * offset, season sequence, provider ids, an optional weather station and a list of landscapes.
 * State comes in through the constructor or loadFromJson (core fields only), through readJson
 * (core fields plus provider ids and station) or through copyFrom. It goes out through writeJson
 * or toJsonString with the same keys, and landscapes are nested as "landscapes" then "l". Most
 * accessors call assertThread from ThreadSealable, so they are expected to run on the owning
 * thread. Changes to providers, station and digest raise the dirty flag, which apply() lowers.
 */
package app.location
import app.state.IdUtils

import app.datetime.DateFormatUtils
import geo.EarthPosition
import app.json2.JsonUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import landscape.url.LandscapeUrls
import app.config2.ErrorReporter
import app.config2.Log2
import rs.lib.thread.ThreadSealable
import app.season.SeasonSequence

class Location2(json: JsonObject? = null): ThreadSealable() {
    /**
     * These four fields are set only by loadFromJson or copyFrom, and reading one before that
     * throws UninitializedPropertyAccessException. loadFromJson returns before setting
     * _earthPosition when latitude or longitude is NaN.
     */
    private lateinit var _id: String
    private lateinit var _name: String
    private lateinit var _earthPosition: EarthPosition
    private lateinit var _path: String
    private var currentProviderId: String? = null
    private var forecastProviderId: String? = null
    private var currentLandscapeId: String? = null
    private var city: String? = null
    private var cityDigest: String? = null
    /**
     * NaN marks an unknown elevation, and writeJson then leaves the "elevation" key out.
     */
    private var elevation: Double = Double.NaN
    /**
     * Stays 0 unless a parsable "e_time_zone" is read, or the offset is set or copied.
     */
    private var timeZoneOffset: Float = 0f
    private var seasonMap: SeasonSequence? = null
    private var digest: String? = null
    private var featureCode: String? = null
    private var landscapes: Array<Landscape>? = null
    /**
     * Raised by clearDigest, setProviderId and setStation when they change something. Only apply()
     * lowers it; loading and copyFrom never lower it.
     */
    private var dirty = false
    private var station: WeatherStation? = null

    /**
     * One landscape entry of the location, read from and written to the "l" array. isDefault,
     * isHidden, isNew and isUpdated are not read or written by the JSON code here.
     */
    class Landscape {
        var isDefault: Boolean = false
        var isHidden: Boolean = false
        lateinit var shortId: String
        @JvmField
        var name: String? = null
        var geonameId: String? = null
        @JvmField
        var views: Array<String>? = null
        @JvmField
        var version: Int = 1

        /**
         * Marks set when the location's landscapes are compared after an update.
         */
        var isNew: Boolean = false
        var isUpdated: Boolean = false

        /**
         * False when views is null; otherwise true if any view id matches exactly.
         */
        fun hasView(viewId: String): Boolean {
            return views?.any { it == viewId } ?: false
        }

        /**
         * Identity rests on shortId alone, so two entries with the same id but a different version
         * or different views are equal and hash alike.
         */
        override fun equals(other: Any?): Boolean {
            if (other == null) return false
            if (this === other) return true
            other as Landscape
            return shortId == other.shortId
        }

        override fun hashCode(): Int {
            return shortId.hashCode()
        }
    }

    init {
        if (json != null) {
            loadFromJson(json)
        }
    }

    /**
     * Returns a new array that holds the same Landscape objects, since clone on an array is
     * shallow. A flag set on an entry through one location therefore shows through the other.
     */
    private fun copyLandscapes(source: Array<Landscape>?) : Array<Landscape>? {
        if (source == null) return null
        var result = source.clone()
        for ((index, item) in source.withIndex()) {
            result[index] = item
        }
        return result
    }

    /**
     * Latitude 0 counts as northern. The southern string uses the same dates with opposite season
     * names. loadFromJson calls this only after _earthPosition is set.
     */
    private fun defaultSeasonMap(): String {
        assertThread()
        return if (getEarthPosition().getLatitude() >= 0.0) "03.10:spring/06.01:summer/10.01:autumn/11.05:winter" else "03.10:autumn/06.01:winter/08.01:spring/11.05:summer"
    }

    /**
     * Reads the "l" child and accepts either an array or a single object, which it wraps as a
     * one-item array. A missing "l" is reported and gives null, not an empty array. An entry
     * without "id" is reported with the location id and skipped, so the result can be shorter than
     * the input. geoname_id is normalized so loadFromJson can compare it with the normalized
     * location id, and version defaults to 1.
     */
    private fun parseLandscapes(json: JsonObject): Array<Landscape>? {
        assertThread()
        val node = JsonUtils.getByPath(json, "l")
        if (node == null) {
            ErrorReporter.reportError(IllegalArgumentException("\"l\" node missing"))
            return null
        }
        val aNode: JsonArray
        if (node is JsonArray) {
            aNode = node
        }
        else {
            aNode = JsonArray(mutableListOf(node as JsonObject))
        }
        val result = mutableListOf<Landscape>()
        for (i in 0 until aNode.size) {
            val o = aNode[i].jsonObject
            val landscape = Landscape()
            val shortId = JsonUtils.getString(o, "id")
            if (shortId == null) {
                ErrorReporter.let {
                    it.setExtra(REPORTER_KEY_LOCATION_ID, getId())
                    it.reportError(IllegalStateException("shortId is null"))
                }
                continue
            }
            landscape.shortId = shortId
            landscape.name = JsonUtils.getString(o, "name")
            landscape.geonameId = IdUtils.normalizeId(JsonUtils.getString(o, "geoname_id"))
            landscape.version = JsonUtils.getInt(o, "v", 1)

            val views = JsonUtils.getArray(o, "views")
            if (views != null) {
                val viewsArray = Array(views.size) { "" }
                for (c in 0 until views.size) {
                    viewsArray[c] = views[c].jsonPrimitive.content
                }
                landscape.views = viewsArray
            }
            result.add(landscape)
        }
        return result.toTypedArray()
    }

    /**
     * Writes nothing when landscapes is null. Otherwise it mirrors parseLandscapes and always
     * writes an array under "landscapes" then "l". A landscape that throws while being written is
     * reported and left out, and the remaining ones are still written.
     */
    private fun writeLandscapes(json: MutableMap<String, JsonElement>) {
        assertThread()
        val landscapes = getLandscapes() ?: return
        val node = mutableMapOf<String, JsonElement>()
        json["landscapes"] = JsonObject(node)

        val array = mutableListOf<JsonElement>()
        node["l"] = JsonArray(array)
        for (landscape in landscapes) {
            try {
                val landscapeNode = mutableMapOf<String, JsonElement>()
                JsonUtils.putString(landscapeNode, "id", landscape.shortId)
                JsonUtils.putString(landscapeNode, "name", landscape.name)
                JsonUtils.putString(landscapeNode, "geoname_id", landscape.geonameId)
                JsonUtils.putInt(landscapeNode, "v", landscape.version)

                val views = landscape.views
                if (views != null) {
                    val viewsArray = mutableListOf<JsonElement>()
                    for (c in 0 .. views.size - 1) {
                        viewsArray.add(JsonPrimitive(views[c]))
                    }
                    JsonUtils.putArray(landscapeNode, "views", JsonArray(viewsArray))
                }

                array.add(JsonObject(landscapeNode))
            } catch (e: Exception) {
                ErrorReporter.reportError(e)
            }
        }
    }

    fun apply() {
        assertThread()
        dirty = false
    }

    /**
     * Sets the digest to an empty string instead of null and marks the location changed.
     */
    fun clearDigest() {
        assertThread()
        digest = ""
        dirty = true
    }

    /**
     * With no current landscape, only the feature code "AIRP" gives a fixed app id, and every
     * other place gives null.
     */
    fun getAppId(): String? {
        assertThread()
        val landscapeId = getCurrentLandscapeId()
        if (landscapeId == null) {
            return if (getFeatureCode() == "AIRP") "com.yowindow.airport" else null;
        }
        return LandscapeUrls.buildShortUrl(landscapeId)
    }

    fun getCityId(): String? {
        return city
    }

    /**
     * Sealing the location also seals its current station.
     */
    override fun doSeal() {
        getStation()?.seal()
    }

    fun getDigest(): String? {
        assertThread()
        return digest
    }

    fun getEarthPosition(): EarthPosition {
        assertThread()
        return _earthPosition
    }

    fun getId(): String {
        assertThread()
        return _id
    }

    fun getName(): String {
        assertThread()
        return _name
    }

    fun getElevation(): Double {
        return elevation
    }

    fun getFeatureCode(): String? {
        assertThread()
        return featureCode
    }

    fun getCurrentLandscapeId(): String? {
        assertThread()
        return currentLandscapeId
    }

    fun getLandscapes(): Array<Landscape>? {
        assertThread()
        return landscapes
    }

    fun getPath(): String {
        assertThread()
        return _path
    }

    /**
     * Only three request ids are known. "nowcasting" always maps to a fixed provider that is not
     * stored. Any other id is recorded as a reporter extra and throws.
     */
    fun getProviderId(requestId: String): String? {
        assertThread()
        return when (requestId) {
            "current" -> currentProviderId
            "forecast" -> forecastProviderId
            "nowcasting" -> "foreca-nowcasting"
            else -> {
                ErrorReporter.setExtra(REPORTER_KEY_REQUEST_ID, requestId)
                throw IllegalArgumentException("requestId unexpected")
            }
        }
    }

    fun getSeasonMap(): SeasonSequence? {
        assertThread()
        return seasonMap
    }

    fun getStation(): WeatherStation? {
        assertThread()
        return station
    }

    fun getTimeZoneOffset(): Float {
        assertThread()
        return timeZoneOffset
    }

    /**
     * A district is a part of a city; its city is [getCityId].
     */
    fun isDistrict(): Boolean = hasCity()

    fun getAltitude(): Double = getElevation()

    /**
     * A detailed place lies below city level: a district with its own city.
     */
    fun isDetailed(): Boolean = hasCity()

    /**
     * Id of the region (the parent in the place path), null for a top-level place.
     */
    val regionId: String?
        get() {
            // For example, path "a/b/c" gives "b", and a path without "/" gives null.
            val parts = getPath().split("/")
            return if (parts.size >= 2) parts[parts.size - 2] else null
        }

    fun toJsonString(): String {
        // LinkedHashMap keeps the keys in the order writeJson puts them.
        val map = LinkedHashMap<String, JsonElement>()
        writeJson(map)
        return JsonUtils.toJsonString(JsonObject(map))
    }

    fun hasCity(): Boolean {
        assertThread()
        return city != null
    }

    fun isDirty(): Boolean {
        assertThread()
        return dirty
    }

    /**
     * Parses the state of the object from json.
     */
    fun readJson(json: JsonObject?): Boolean {
        // Unlike the constructor, this also restores the provider ids and the station. They are
        // assigned even when loadFromJson returned false, and setStation may raise dirty.
        assertThread()
        val success = loadFromJson(json)
        currentProviderId = JsonUtils.getString(json, "currentProviderId")
        forecastProviderId = JsonUtils.getString(json, "forecastProviderId")
        setStation(WeatherStation.parse(JsonUtils.getObject(json, "station")))
        return success
    }

    /**
     * Missing id, name or path throws, and the id is normalized. When latitude or longitude is NaN
     * it returns false, and position and every field after it keep their old values. Coordinates
     * must come before the season map because defaultSeasonMap reads the position. Landscapes and
     * currentLandscapeId are replaced only when a "landscapes" object is present, and
     * currentLandscapeId keeps its old value when no geoname id matches.
     */
    fun loadFromJson(json: JsonObject?): Boolean {
        assertThread()
        _id = IdUtils.normalizeId(JsonUtils.getString(json, "id")) ?: throw IllegalStateException("Required value was null.")
        _name = JsonUtils.getString(json, "name") ?: throw IllegalStateException("name is null")
        _path = JsonUtils.getString(json, "path") ?: throw IllegalStateException("path is null")
        city = JsonUtils.getString(json, "city")
        // A city equal to the location's own normalized id is reported and dropped, so hasCity
        // stays false for a place that names itself as its city.
        if (IdUtils.normalizeId(getId()) == IdUtils.normalizeId(city)) {
            ErrorReporter.let { it.setExtra(REPORTER_KEY_CITY_ID, city); it.reportError(IllegalStateException("cityId matches regionId")) }
            city = null
        }
        cityDigest = JsonUtils.getString(json, "e_city_digest")
        val latitude = JsonUtils.getFloat(json, "latitude")
        val longitude = JsonUtils.getFloat(json, "longitude")
        if (latitude.isNaN() || longitude.isNaN()) return false
        _earthPosition = EarthPosition(latitude, longitude)
        elevation = JsonUtils.getFloat(json, "elevation").toDouble()

        val timeZone = DateFormatUtils.parseTimeZone(JsonUtils.getString(json, "e_time_zone"))
        // A missing or unparsable zone leaves the previous offset in place.
        if (!timeZone.isNaN()) setTimeZoneOffset(timeZone)

        val seasonMapString = (JsonUtils.getString(json, "season_map") ?: defaultSeasonMap())
        seasonMap = SeasonSequence(seasonMapString)
        digest = JsonUtils.getString(json, "e_digest")
        featureCode = JsonUtils.getString(json, "feature_code")
        val landscapesNode = JsonUtils.getObject(json, "landscapes")

        if (landscapesNode != null) {
            landscapes = parseLandscapes(landscapesNode)
            // The current landscape is the one whose geoname id equals the location id
            getLandscapes()?.let {
                for (i in it.indices) {
                    val landscape = it[i]
                    if (getId() == landscape.geonameId) {
                        currentLandscapeId = landscape.shortId
                        break
                    }
                }
            }
        }
        return true
    }

    /**
     * Copies every field, making fresh copies of the station, position and season map but sharing
     * the Landscape objects. dirty is not cleared, and setStation may raise it.
     */
    fun copyFrom(ob: Location2) {
        assertThread()
        _id = ob.getId()
        _name = ob.getName()
        _path = ob.getPath()
        city = ob.city
        cityDigest = ob.cityDigest
        setTimeZoneOffset(ob.getTimeZoneOffset())
        digest = ob.getDigest()
        featureCode = ob.getFeatureCode()
        currentProviderId = ob.currentProviderId
        forecastProviderId = ob.forecastProviderId
        currentLandscapeId = ob.getCurrentLandscapeId()
        landscapes = copyLandscapes(ob.getLandscapes())
        val station = ob.getStation()
        setStation(
            (station?.copy())
        )
        _earthPosition = ob._earthPosition.copy()
        elevation = ob.elevation
        val tSeasonMap = ob.getSeasonMap()
        seasonMap = tSeasonMap?.copy()
    }

    fun setProviderId(requestId: String, value: String?) {
        assertThread()
        // Calls getProviderId first, so an unknown request id throws there, and an unchanged value
        // returns without marking dirty. For "nowcasting" only the fixed provider value returns
        // early; any other value reaches the else branch and throws.
        if (getProviderId(requestId) == value) return
        when (requestId) {
            "current" -> {
                currentProviderId = value
            }
            "forecast" -> forecastProviderId = value
            else -> {
                ErrorReporter.setExtra(REPORTER_KEY_REQUEST_ID, requestId)
                throw IllegalArgumentException("requestId unexpected")
            }
        }
        dirty = true
    }

    /**
     * Exports the state of the object as JSON data.
     */
    fun writeJson(map: MutableMap<String, JsonElement>) {
        // Latitude, longitude and elevation are written as strings, and nullable values are passed
        // to putString as they are. The station and landscapes are nested last.
        assertThread()

        JsonUtils.putString(map, "id", getId())
        JsonUtils.putString(map, "name", getName())
        JsonUtils.putString(map, "path", getPath())

        JsonUtils.putString(map, "city", city)
        JsonUtils.putString(map, "e_city_digest", cityDigest)

        val pos = _earthPosition
        JsonUtils.putString(map, "latitude", pos.getLatitude().toString())
        JsonUtils.putString(map, "longitude", pos.getLongitude().toString())
        if (!elevation.isNaN()) JsonUtils.putString(map, "elevation", elevation.toString())

        JsonUtils.putString(map, "e_time_zone", DateFormatUtils.formatTimeZone(getTimeZoneOffset()))

        if (getSeasonMap() == null) Log2.log("seasonMap is null")

        JsonUtils.putString(map, "season_map", getSeasonMap().toString())
        JsonUtils.putString(map, "e_digest", getDigest())
        JsonUtils.putString(map, "feature_code", getFeatureCode())
        JsonUtils.putString(map, "currentProviderId", currentProviderId)
        JsonUtils.putString(map, "forecastProviderId", forecastProviderId)
        val station = getStation()
        if (station != null) {
            val stationMap = mutableMapOf<String, JsonElement>()
            JsonUtils.putObject(map, "station", JsonObject(stationMap))
            station.writeJson(stationMap)
        }
        writeLandscapes(map)
    }

    fun setStation(station: WeatherStation?) {
        assertThread()
        // The same instance or the same station id counts as no change, so the old object is kept
        // and dirty stays as it was. Going from null to a station, or from a station to null, is a
        // change.
        if (this.station === station) return
        //quick compare
        if (station != null && this.station != null && this.station!!.getId() == station.getId()) return

        this.station = station
        dirty = true
    }

    /**
     * Does not raise dirty, unlike the other setters.
     */
    fun setTimeZoneOffset(timeZoneOffset: Float) {
        assertThread()
        this.timeZoneOffset = timeZoneOffset
    }

    companion object {
        /**
         * Keys for extras attached to error reports.
         */
        private const val REPORTER_KEY_LOCATION_ID = "locationId"
        private const val REPORTER_KEY_REQUEST_ID = "requestId"
        private const val REPORTER_KEY_CITY_ID = "cityId"
    }
}
