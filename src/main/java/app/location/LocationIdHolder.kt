/*
 * Holds one optional location id and reads or writes it under the "locationId" key of a JSON
 * object. After setNotifyEnabled(true), every load, set and save also runs the dispatcher's
 * pending work.
 */
package app.location

import app.config2.Dispatcher
import app.json2.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Object owning locationId
 */
class LocationIdHolder {

  var locationId: String? = null
    private set

  private var notifyEnabled: Boolean = false

  private fun notifyChanged() {
    if (!this.notifyEnabled) return
    Dispatcher.getInstance().runPending()
  }

  /**
   * Notifies even when json is null, then returns false and leaves the stored id as it was.
   */
  fun loadFromJson(json: JsonObject?): Boolean {
    notifyChanged()

    if (json == null) return false

    setLocationId(JsonUtils.getString(json, "locationId"))

    return true
  }

  fun setLocationId(locationId: String?) {
    this.locationId = locationId
    notifyChanged()
  }

  fun setNotifyEnabled(value: Boolean) {
    this.notifyEnabled = value
  }

  fun saveToJson(parent: MutableMap<String, JsonElement>) {
    notifyChanged()

    JsonUtils.putString(parent, "locationId", this.locationId)
  }
}
