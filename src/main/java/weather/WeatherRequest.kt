package weather

import app.config.AppRegistry
import app.config2.Dispatcher
import app.config2.ParamsFormatter
import app.location.LocationIds2 as LocationIds

class WeatherRequest (locationId: String, requestId: String, cacheKey: String?) {

  var locationId: String
    private set
  val requestId: String
  val cacheKey: String?
  @JvmField
  var fromServer = false
  @JvmField
  var timestamp = 0L
  @JvmField
  var clientItem: String? = null
  @JvmField
  var refreshing = false
  var isExpired = false
  var isIgnoreServerCache = false
  var isActive: Boolean
    private set
  var stationId: String? = null

  /**
   * Download even when the cache holds a fresh record.
   */
  @JvmField
  var ignoreLocalCache = false

  /**
   * A cached record downloaded less than this many ms ago counts as fresh.
   */
  @JvmField
  var downloadDelay = 0L

  /**
   * Made for a list in the background (not the weather the user is looking at).
   */
  @JvmField
  var background = false

  /**
   * Name of the batch of requests this one belongs to, e.g. "currentProviders"; null alone.
   */
  @JvmField
  var group: String? = null

  /**
   * Asked by the user (pull to refresh); same as refreshing.
   */
  val manual: Boolean
    get() = refreshing

  fun setForceUpdate(value: Boolean) {
    ignoreLocalCache = value
  }

  fun setForceExpired(value: Boolean) {
    isExpired = value
  }

  fun setTimestamp(value: Long) {
    timestamp = value
  }

  fun setClientItem(value: String?) {
    clientItem = value
  }

  @JvmField
  var params: MutableMap<String, String>

  init {
    this.locationId = locationId
    this.requestId = requestId
    this.cacheKey = cacheKey
    isActive = true

    // Construction is confined to the dispatcher's thread; the id is normalised before the checks
    // so "#home" is caught in any spelling normalisation maps to it.
    Dispatcher.get().assertThread()
    this.locationId = LocationIds.normalizeId(this.locationId)
    require(
      !this.locationId.equals("#home"),
      { "locationId must be resolved" }
    )
    // The id part must be non-empty after normalisation, so an id that normalises to a bare prefix
    // is rejected here.
    require(LocationIds.requireIdPart(this.locationId) != "", { "locationId is an empty string" })

    stationId = null
    params = HashMap()
  }

  fun resolveCacheKey(): String {
    // An explicit cache key wins; otherwise one is derived from the location and request ids on
    // every call, not stored.
    var key: String = cacheKey ?: AppRegistry.billing.cacheKeyFor(locationId, requestId)
    return key
  }

  override fun toString(): String {
    var s: String = "$locationId/$requestId/$cacheKey"
    if (stationId != null) {
      s += ", stationId=$stationId"
    }
    if (isIgnoreServerCache) {
      s += ", ignoreServerCache=$isIgnoreServerCache"
    }
    if (clientItem != null) {
      s += ", clientItem=$clientItem"
    }
    // Params are appended only when the formatter returns a non-empty string, keeping toString to
    // one line otherwise.
    val params: String? = ParamsFormatter.format(this.params)
    if (params != null && "" != params) {
      s += "\nparams...\n$params"
    }
    return s
  }

  companion object {

    @JvmField
    val weatherTypes: MutableList<String> = ArrayList(listOf("current", "forecast"))
  }
}
