/*
 * Turns a location id into a landscape id and expands the abstract "#random" id through its
 * RandomLandscapeScheduler. localize looks the location up, replaces "#global" with the home
 * landscape or the village default, and handles the auto-located "#home" case; format then expands
 * "#random". Scheduler changes only set a dirty flag, and flushChanges writes the scheduler state
 * under locationManager.random in the write options. The public lookups call checkThread first.
 */
package app.core

import app.config.StringResolver
import app.location.LocationInfo
import app.location.LocationInfoCollection
import core.AppContext
import app.device.DeviceInfo
import org.json.JSONException
import rs.lib.json.JsonUtil
import yo.lib.model.repository.Options

class RandomLandscapeResolver: StringResolver() {
  val scheduler = RandomLandscapeScheduler(this)
  private var dirty = false

  private fun invalidateWriteOptions() {
    writeRandomJson()
    Options.write.invalidate()
  }

  private fun writeRandomJson() {
    // Both objects are created on demand, so saving works on an options tree that has neither yet.
    var node = JsonUtil.getObjectOrCreate(Options.write.json, "locationManager", true)!!
    node = JsonUtil.getObjectOrCreate(node, "random", true)!!
    scheduler.saveState(node)
  }

  override fun localize(locationId: String): String {
    AppContext.system.checkThread()
    val model = Host.get().model
    val locationManager = model.locationManager
    // An unknown location falls back to the default village landscape.
    val location2: LocationInfo = LocationInfoCollection.findById(locationManager.resolveId(locationId)) ?: return "com.yowindow.village"
    var id: String? = location2.resolvedLandscapeId
    val homeId: String? = locationManager.homeProvider.landscapeId
    // True only when the id is literally "#home" and the location manager is in auto-location
    // mode.
    val isResolvingHome = "#home" == locationId && locationManager.isAutoLocation
    // #global resolves to the home landscape when it is known
    val isGlobal = "#global" == id
    if (isGlobal) id = if (locationManager.isAutoLocation && homeId != null) homeId else "com.yowindow.village"

    if (isResolvingHome) {
      // On a tablet an auto "#home" always gets the home provider's landscape (or the village),
      // ignoring the location's own choice. On a phone the location's own landscape wins unless it
      // was unset or "#global", in which case homeId is used when known.
      return if (DeviceInfo.isTablet) {
        homeId ?: "com.yowindow.village"
      } else {
        if (id == null || isGlobal) homeId ?: id ?: "com.yowindow.village" else id
      }
    }
    return id ?: "com.yowindow.village"
  }

  override fun format(locationId: String): String {
    AppContext.system.checkThread()
    val id = localize(locationId)
    return resolveAbstractId(id)
  }

  fun startScheduler() {
    AppContext.system.checkThread()
    scheduler.startScheduling()
  }

  fun flushChanges() {
    // Nothing is written when no scheduler field changed since the last flush; the flag is cleared
    // before writing.
    if (!dirty) return
    dirty = false
    invalidateWriteOptions()
  }

  fun markDirty() {
    dirty = true
  }

  @Throws(JSONException::class)
  fun loadReadOptions() {
    val node = JsonUtil.getObject(Options.read.json, "locationManager")
    scheduler.loadState(JsonUtil.getObject(node, "random"))
  }

  fun resolveAbstractId(abstractLandscapeId: String): String {
    AppContext.system.checkThread()
    return if ("#random" == abstractLandscapeId) {
      scheduler.title
    } else {
      abstractLandscapeId
    }
  }

  /**
   * The three getters below all return the same scheduler instance.
   */
  val randomLandscapeScheduler: RandomLandscapeScheduler
    get() = scheduler

  val randomScheduler: RandomLandscapeScheduler
    get() = scheduler

  val randomController: RandomLandscapeScheduler
    get() = scheduler

  /**
   * Reads the persisted scheduler state; called when the options are loaded.
   */
  @Throws(JSONException::class)
  fun load() {
    loadReadOptions()
  }

  /**
   * The landscape id of the location, with "#random" still abstract.
   */
  fun resolveLocation(locationId: String): String = localize(locationId)

  fun getLandscapeId(locationId: String): String = localize(locationId)

  /**
   * The concrete landscape id shown for the location ("#random" expanded).
   */
  fun findLandscapeId(locationId: String): String = format(locationId)

  fun findLandscapeIdForLocation(locationId: String): String = format(locationId)

  /**
   * A landscape id or url with "#random" expanded; other ids and urls pass unchanged.
   */
  fun resolveUrl(idOrUrl: String): String = resolveAbstractId(idOrUrl)

  fun resolveId(abstractLandscapeId: String): String = resolveAbstractId(abstractLandscapeId)

  fun resolveNullableId(abstractLandscapeId: String?): String? {
    AppContext.system.checkThread()
    return if (abstractLandscapeId == null) null else resolveAbstractId(abstractLandscapeId)
  }
}
