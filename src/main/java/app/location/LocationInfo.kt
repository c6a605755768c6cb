/*
 * Holds one user-facing place: server data in serverInfo plus local choices such as name,
 * landscape, season, weather providers, station and the auto and demo flags. Each setter that
 * changes a value marks a lazily created LocationInfoDelta, and apply() sends that delta through
 * onChange, which LocationInfoCollection listens to. A district looks up its city in
 * LocationInfoCollection when first needed and takes its landscape and display name from it.
 * Country and district ids are cut from the server path once and then drive the country-specific
 * rules for dates, scale and traffic side, while readJson and writeJson move the fields to and
 * from JSON.
 */
package app.location

import astro.AstroCalculator
import astro.RiseSetTimes
import geo.EarthPosition
import app.config2.DebugFlags
import app.config2.ErrorReporter
import app.config2.Log2
import app.datetime.TimeUtils
import app.json2.JsonUtils
import app.season.SeasonSequence
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.thread.ThreadSealable

@Suppress("unused", "MemberVisibilityCanBePrivate")
class LocationInfo: ThreadSealable {
    /**
     * Set by the constructor or created by readJson; reading it before either throws, and
     * hasServer() reports whether it is set.
     */
    lateinit var serverInfo: Location
    /**
     * Cached city of a district, filled only by getCity() or copyFrom, so cityOrSelf returns this
     * for a district whose city was not yet looked up.
     */
    private var city: LocationInfo? = null
    private var auto = false
    private var demo = false
    private var landscapeId: String? = null
    private var name: String? = null
    private var seasonId: String? = null
    private var currentProviderId: String? = null
    private var forecastProviderId: String? = null
    private var stationInfo: WeatherStation? = null
    /**
     * Changes gathered since the last apply(); null while nothing has changed.
     */
    private var infoDelta: LocationInfoDelta? = null
    @JvmField
    var onChange = EventDispatcher<Event>()

    /**
     * A marker the download of a district hands over to its city (see LocationInfoDownloadTask).
     */
    @JvmField
    var tag: String? = null

    companion object {
        /**
         * The object starts without server data, and readJson creates an empty Location to fill;
         * the Boolean result of readJson is ignored, so a failed server read still returns the
         * object.
         */
        fun fromJson(json: String): LocationInfo {
            val j = JsonUtils.parse(json).jsonObject
            val info = LocationInfo(null)
            info.readJson(j)
            return info
        }

        /**
         * Country codes of the places where traffic keeps to the left.
         */
        private val NEW_YEAR_COUNTRIES = setOf(
            "ru", "by", "ua", "kz", "uz", "kg", "tj", "tm", "az", "am", "ge", "md", "rs", "me"
        )

        private val LEFT_HAND_TRAFFIC_COUNTRIES = setOf(
            "gb", "ie", "mt", "cy", "jp", "in", "pk", "bd", "lk", "np", "bt", "th", "my", "sg", "id",
            "bn", "tl", "hk", "mo", "au", "nz", "pg", "fj", "ws", "to", "za", "na", "bw", "zw", "zm",
            "mz", "mw", "ke", "ug", "tz", "ls", "sz", "mu", "sc", "jm", "tt", "bs", "bb", "gy", "sr"
        )
    }

    /**
     * For a district the city's landscape replaces the district's own, even when the city has
     * none; only a null result falls back to the app id from server data.
     */
    val resolvedLandscapeId: String?
        get() {
            assertThread()
            var result = getLandscape()
            if (this.serverInfo.isDistrict()) {
                result = getCity().getLandscape()
            }
            return result ?: serverInfo.getAppId()
        }

    val cityOrSelf: LocationInfo
        get() {
            assertThread()
            return city ?: this
        }

    /**
     * A null argument leaves serverInfo uninitialized, as fromJson relies on.
     */
    constructor(serverInfo: Location?): super() {
        if (serverInfo != null) {
            this.serverInfo = serverInfo
        }
    }

    /**
     * Sealing a district also resolves and seals its city, so the city must already be in
     * LocationInfoCollection.
     */
    override fun doSeal() {
        serverInfo.seal()
        if (this.serverInfo.isDistrict()) {
            getCity().seal()
        }
    }

    fun hasServer(): Boolean {
        assertThread()
        return this::serverInfo.isInitialized
    }

    fun setStationInfo(stationInfo: WeatherStation?) {
        assertThread()
        // Compares by identity, so an equal but different station object still counts as a change.
        if (this.stationInfo === stationInfo) return
        this.stationInfo = stationInfo
        getDelta().setStationInfoChanged(true)
    }

    fun getStationInfo(): WeatherStation? {
        assertThread()
        return stationInfo
    }

    /**
     * The delta is cleared before dispatch, so a listener that changes this object during dispatch
     * starts a fresh delta for the next apply() instead of altering the one being delivered.
     */
    fun apply() {
        assertThread()
        if (infoDelta == null) return
        val e = DeltaEvent(Event.CHANGE, infoDelta)
        infoDelta = null
        onChange.dispatch(e)
    }

    /**
     * All setters mark the same pending delta until apply() hands it out.
     */
    fun getDelta(): LocationInfoDelta {
        assertThread()
        if (infoDelta == null) {
            infoDelta = LocationInfoDelta(id)
        }
        return infoDelta!!
    }

    /**
     * Unlike setName, this neither checks the thread nor records a delta, so listeners learn of it
     * only through a later change.
     */
    fun clearName() {
        name = null
    }

    fun setName(name: String) {
        assertThread()
        if (this.name == name) return
        this.name = name
        getDelta().all = true
    }

    fun setLandscapeId(id: String?) {
        assertThread()
        // The literal text "null" is reported and dropped, leaving the old landscape in place;
        // writeJson throws on the same value.
        if ("null" == id) {
            ErrorReporter.report(IllegalStateException("landscape id is null string"))
            return
        }
        if (landscapeId == id) return
        landscapeId = id
        getDelta().all = true
    }

    fun getLandscape(): String? {
        assertThread()
        return landscapeId
    }

    /**
     * Cached on first use, so later changes to serverInfo.getPath() are not reflected. The country id
     * is the path up to the first slash, e.g. "6252001/5128581" gives "6252001"; a path without a
     * slash throws.
     */
    private val cachedCountryId: Lazy<String> = lazy {
        assertThread()
        var i = getServerLandscapeId().indexOf("/")
        if (i == -1) throw IllegalStateException("LocationInfo.getCountryId(), country id missing")
        getServerLandscapeId().substring(0, i)
    }

    fun getCountryId(): String {
        return cachedCountryId.value
    }

    /**
     * Second path segment, between the first and second slash: "a/b/c" gives "b", while "a/b" or
     * "a" gives null. Cached like the country id.
     */
    private val cachedDistrictId: Lazy<String?> = lazy {
        assertThread()
        var i = getServerLandscapeId().indexOf("/")
        var j: Int = -1
        if (i != -1) j = getServerLandscapeId().indexOf("/", i + 1)
        if (i == -1 || j == -1) return@lazy null
        getServerLandscapeId().substring(i + 1, j)
    }

    private val districtId: String? get() = cachedDistrictId.value

    fun getServerLandscapeId(): String {
        assertThread()
        return this.serverInfo.getPath()
    }

    /**
     * "nowcasting" always yields a fixed provider and can't be stored; any other unknown request
     * id throws.
     */
    fun getProviderId(requestId: String): String? {
        assertThread()
        var k = requestId
        when (k) {
            "current" -> return this.currentProviderId
            "forecast" -> return this.forecastProviderId
            "nowcasting" -> return "foreca-nowcasting"
            else -> throw IllegalStateException("Unexpected requestId=$k")
        }
    }

    fun setProviderId(requestId: String, providerId: String?) {
        assertThread()
        if (providerId == "") throw IllegalStateException("LocationInfo.setProviderId(), providerId is empty string, requestId=$requestId")
        // For "nowcasting" this returns early only when the fixed provider is passed; any other
        // value falls through to the throwing branch.
        if (getProviderId(requestId) == providerId) return
        var k = requestId
        when (k) {
            "current" -> currentProviderId = providerId
            "forecast" -> forecastProviderId = providerId
            else -> throw IllegalStateException("Unexpected providerId=$providerId")
        }
        getDelta().all = true
    }

    fun setSeasonId(id: String?) {
        assertThread()
        if (this.seasonId == id) return
        this.seasonId = id
        getDelta().all = true
    }

    fun getSeasonId(): String? {
        assertThread()
        return seasonId
    }

    fun getServerType(): SeasonSequence? {
        assertThread()
        return this.serverInfo.getSeasonMap()
    }

    fun getGeoInfo(): EarthPosition {
        assertThread()
        return this.serverInfo.getEarthPosition()
    }

    private val model: Lazy<AstroCalculator> = lazy {
        assertThread()
        AstroCalculator()
    }

    /**
     * Shares one lazily made calculator and sets its time before each calculation, which is why
     * calls must stay on the owning thread.
     */
    fun isAboveThreshold(time: Long): Boolean {
        assertThread()
        val model = this.model.value
        model.time = time
        return model.calculate(getGeoInfo()).altitude > 10.0
    }

    fun isDayTime(time: Long): Boolean {
        assertThread()
        val hour = TimeUtils.getHour(time)
        val id = getCountryId()
        return if (LocationIds.getIdSet().contains(id)) {
            hour == 6 || hour == 7
        } else {
            hour == 7 || hour == 1
        }
    }

    /**
     * Sun rise and set of the local day that holds the given local time.
     */
    fun getDayAstro(localTime: Long): RiseSetTimes {
        assertThread()
        // Local time minus the zone offset gives UTC: local 12:00 at +3 hours becomes 09:00 UTC.
        // An unknown (NaN) offset subtracts 0 millis but is still passed on as NaN hours.
        return RiseSetTimes(getGeoInfo(), localTime - getTimeOffsetMillis(), getTimeOffsetHours(), "sunRiseSet")
    }

    fun getTimeOffsetMillis(): Long {
        assertThread()
        val timeZoneOffset = this.serverInfo.getTimeZoneOffset()
        return if (timeZoneOffset.isNaN()) 0 else TimeUtils.hoursToMillis(timeZoneOffset)
    }

    fun getTimeOffsetHours(): Float {
        assertThread()
        return serverInfo.getTimeZoneOffset()
    }

    /**
     * Only the month and day of these dates matter to matchesRule rule 5; the year is fixed.
     * Countries not listed get 0.
     */
    private fun getSeasonStartTime(): Long {
        assertThread()
        when (getCountryId()) {
            "2017370" -> return TimeUtils.toEpochMillis(2000, 6, 12)
            "6251999" -> return TimeUtils.toEpochMillis(2000, 7, 1)
            "6252001" -> return TimeUtils.toEpochMillis(2000, 7, 4)
        }
        return 0
    }

    /**
     * Rules 1 to 3 are fixed calendar windows; rule 4 compares against a transition day and rule 5
     * against the country's season start; any other rule number gives false.
     */
    fun matchesRule(time: Long, rule: Int): Boolean {
        assertThread()
        val day = TimeUtils.getDayOfMonth(time)
        val month = TimeUtils.getMonth(time)
        when (rule) {
            1 -> return (month == 9 && day >= 29) || (month == 10 && day == 1)
            2 -> return month == 1 && day >= 12 && day <= 14
            3 -> return month == 3 && day == 1
            4 -> {
                val timeDay = TimeUtils.toDayNumber(time)
                // The excluded countries read the table with dst false, all others with dst true.
                val dst = !isExcluded
                val transitionIndex = TimeUtils.getTransitionIndex(time)
                val transitionDay = TimeUtils.toDayNumber(LocationTransitionTable.getTransitionTime(transitionIndex, dst))
                // From three days before to one day after the transition: with transitionDay 100,
                // days 97 to 101 match.
                return (timeDay <= transitionDay + 1L && timeDay >= transitionDay - 3)
            }
            5 -> {
                val seasonStartTime = getSeasonStartTime()
                // Year is ignored, so the rule matches every year on that month and day; countries
                // without a start time never match.
                return !TimeUtils.isUnset(seasonStartTime) && month == TimeUtils.getMonth(seasonStartTime) && day == TimeUtils.getDayOfMonth(seasonStartTime)
            }
        }
        return false
    }

    /**
     * True for the special-season countries and two further country ids; used only to choose the
     * transition table column in rule 4.
     */
    private val isExcluded: Boolean
        get() {
            assertThread()
            return isSpecialSeason || "3194884" == getCountryId() || "6290252" == getCountryId()
        }
    val isSpecialSeason: Boolean
        get() {
            assertThread()
            val id = getCountryId()
            return "2017370" == id || this.isSpecialLandscapeA || "630336" == id || "1522867" == id
        }
    val isSpecialLandscapeA: Boolean
        get() {
            assertThread()
            return getCountryId() == "690791"
        }
    val isSpecialLandscapeB: Boolean
        get() {
            assertThread()
            return getCountryId() == "6252001"
        }

    val cachedOffset: Int
        get() {
            return cachedOffsetLazyValue.value
        }

    private val cachedOffsetLazyValue: Lazy<Int> = lazy {
        assertThread()
        val id = LocationIds2.requireIdPart(getCountryId())
        val secondaryIds: Array<String> = LocationIds.getSecondaryIds()
        // the lookup result does not change the value, it is always 2
        setOf(*secondaryIds).contains(id)
        2
    }

    fun isAuto(): Boolean {
        assertThread()
        return auto
    }

    /**
     * Neither this nor setDemo records a delta, so listeners see these flags change only alongside
     * some other change.
     */
    fun setAuto(value: Boolean) {
        assertThread()
        if (auto == value) return
        auto = value
    }

    fun isDemo(): Boolean {
        assertThread()
        return demo
    }

    fun setDemo(value: Boolean) {
        assertThread()
        if (demo == value) return
        demo = value
    }

    /**
     * A local name overrides the server name; clearName() brings the server name back.
     */
    fun getName(): String? {
        assertThread()
        name?.let { name -> return name }
        return serverInfo.getName()
    }

    /**
     * Country id is mapped to a code through CountryCodes; the four listed districts, or an
     * unmapped id, end up as "us".
     */
    val country: String
        get() {
            val countryId = getCountryId()
            var code = CountryCodes.countryCodes[countryId]
            if ("703883" == districtId || "694422" == districtId || "702657" == districtId || "709716" == districtId) {
                code = null
            }
            return code ?: "us"
        }

    /**
     * The side of the road traffic keeps to in this place: 1 on the left (as in the United Kingdom
     * or Japan), 2 on the right.
     */
    fun getTrafficSide(): Int {
        return if (LEFT_HAND_TRAFFIC_COUNTRIES.contains(country)) 1 else 2
    }

    fun isRussia(): Boolean = "2017370" == getCountryId()

    /**
     * New Year rather than Christmas on 24 December is the winter holiday here: the countries that
     * keep Christmas on 7 January by the Julian calendar (Russia and most former Soviet states).
     */
    fun prefersNewYear(): Boolean = NEW_YEAR_COUNTRIES.contains(country)

    /**
     * Unlisted countries get 0.01.
     */
    fun getScaleFactor(): Float {
        return when (getCountryId()) {
            "2635167", "3175395" -> 0.1f
            "6252001", "3017382" -> 0.3f
            "3562981" -> 0.8f
            else -> 0.01f
        }
    }

    fun hasName(): Boolean {
        assertThread()
        return name != null
    }

    /**
     * Server data is read first, and a failed read returns false before any other field is
     * touched. name and the provider ids are assigned directly, skipping the setters' change
     * checks, while the other fields go through setters.
     */
    fun readJson(json: JsonElement?): Boolean {
        assertThread()
        if (!this::serverInfo.isInitialized) {
            serverInfo = Location()
        }
        val obj = JsonUtils.getObject(json, "server")
        if (!serverInfo.readJson(obj)) return false
        setAuto(JsonUtils.getBoolean(json, "auto", false))
        name = JsonUtils.getString(json, "name")
        setLandscapeId(JsonUtils.getString(json, "landscape"))
        this.currentProviderId = JsonUtils.getString(json, "currentProviderId")
        this.forecastProviderId = JsonUtils.getString(json, "forecastProviderId")
        // Empty provider ids are stored as null, since setProviderId rejects empty strings.
        if ("" == this.currentProviderId) this.currentProviderId = null
        if ("" == this.forecastProviderId) this.forecastProviderId = null
        setSeasonId(JsonUtils.getString(json, "seasonId"))
        setDemo(JsonUtils.getBoolean(json, "demo", false))
        var stationInfo = JsonUtils.getObject(json, "station")
        if (DebugFlags.ENABLED && stationInfo != null && stationInfo.isEmpty()) {
            Log2.warning("readJson: empty station node for " + id)
        }
        setStationInfo(WeatherStation.parse(stationInfo))
        // Marks a full change whatever was read, so the next apply() reports the whole object.
        getDelta().all = true
        return true
    }

    val id: String
        get() {
            assertThread()
            return this.serverInfo.getId()
        }
    /**
     * City name, then district name for a district: "Paris" with district "Montmartre" gives
     * "Paris, Montmartre"; a non-district gives just its own name.
     */
    val fullName: String?
        get() {
            assertThread()
            val displayName = displayName
            val districtName = districtName
            return if (districtName == null) displayName else displayName + ", " + districtName
        }
    val districtName: String?
        get() {
            assertThread()
            return if (!this.serverInfo.isDistrict()) null else getName()
        }
    /**
     * A district shows its city's name, with its own name kept for districtName.
     */
    val displayName: String?
        get() {
            assertThread()
            val name = getName()
            return if (this.serverInfo.isDistrict()) {
                getCity().getName()
            } else name
        }
    /**
     * The header title: the city name, also for a district; the id when the place has no name.
     */
    fun formatTitle(): String {
        assertThread()
        return displayName ?: id
    }

    /**
     * The header subtitle: the district's own name, null for a place that is not a district.
     */
    fun formatSubtitle(): String? {
        assertThread()
        return districtName
    }

    /**
     * Falls back to the own id when the server data names no city.
     */
    val cityId: String
        get() {
            assertThread()
            return this.serverInfo.getCityId() ?: id
        }

    /**
     * Resolved once through LocationInfoCollection and cached. Throws when this is not a district,
     * when no city id is set, when the city is not registered, or when the found city is itself a
     * district.
     */
    private fun getCity(): LocationInfo {
        assertThread()
        check(this.serverInfo.isDistrict()) { "Not a district" }
        val city: LocationInfo? = this.city
        if (city == null) {
            val cityId: String = this.serverInfo.getCityId() ?: throw IllegalStateException("Required value was null.")
            val city = LocationInfoCollection.getByIdOrThrow(LocationIds2.toGlobalId(cityId))
            check(!city.serverInfo.isDistrict()) { "city must not be a district" }
            this.city = city
            return city
        }
        return city
    }

    /**
     * Setters mark this object's delta for each value that differs, while name and provider ids
     * are copied directly and add nothing to it.
     */
    fun copyFrom(locationInfo: LocationInfo) {
        assertThread()
        serverInfo.copyFrom(locationInfo.serverInfo)
        this.name = locationInfo.name
        setAuto(locationInfo.isAuto())
        setLandscapeId(locationInfo.getLandscape())
        this.currentProviderId = locationInfo.currentProviderId
        this.forecastProviderId = locationInfo.forecastProviderId
        setSeasonId(locationInfo.getSeasonId())
        setDemo(locationInfo.isDemo())
        // A district gets its own copy of the city rather than the source's instance; a
        // non-district drops any cached city.
        city = if (locationInfo.serverInfo.isDistrict()) locationInfo.getCity().copy() else null
        setStationInfo(locationInfo.getStationInfo()?.copy())
    }

    /**
     * A fresh Location is given first so copyFrom has server data to copy into.
     */
    fun copy(): LocationInfo {
        assertThread()
        val serverCopy = Location()
        val q = LocationInfo(serverCopy)
        q.copyFrom(this)
        return q
    }

    /**
     * JSON of the fields plus resolved landscape, district flag and city id, for debugging.
     */
    override fun toString(): String {
        assertThread()
        val node: MutableMap<String, JsonElement> = LinkedHashMap()
        writeJson(node)
        var s = JsonUtils.toJsonString(JsonObject(node)) + "\nresolvedLandscapeId=" + resolvedLandscapeId
        s += "\nisDistrict()=" + serverInfo.isDistrict()
        s += "\ncityId=" + LocationIds2.normalizeIdOrNull(this.serverInfo.getCityId())
        return s
    }

    fun toJsonString(): String {
        val map: MutableMap<String, JsonElement> = LinkedHashMap()
        writeJson(map)
        return JsonUtils.toJsonString(JsonObject(map))
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        assertThread()
        val serverNode: MutableMap<String, JsonElement> = LinkedHashMap()
        JsonUtils.putObject(map, "server", JsonObject(serverNode))
        this.serverInfo.writeJson(serverNode)
        // Written only when set, as the string "true".
        if (isAuto()) JsonUtils.putString(map, "auto", "true")
        if ("null" == getLandscape()) throw IllegalStateException("myLandscapeId is null string")
        JsonUtils.putString(map, "name", this.name)
        JsonUtils.putString(map, "landscape", getLandscape())
        JsonUtils.putString(map, "currentProviderId", this.currentProviderId)
        JsonUtils.putString(map, "forecastProviderId", this.forecastProviderId)
        JsonUtils.putString(map, "seasonId", getSeasonId())
        JsonUtils.putBoolean(map, "demo", isDemo(), false)
        // The station node is written only when a station is set.
        getStationInfo()?.let { stationInfo ->
            val stationNode: MutableMap<String, JsonElement> = LinkedHashMap()
            JsonUtils.putObject(map, "station", JsonObject(stationNode))
            stationInfo.writeJson(stationNode)
        }
    }

}
