/*
 * Collects change flags for a landscape context until its scheduled validation dispatches them in
 * a change event. The code that fills a delta only sets flags to true, and the context drops the
 * delta after dispatch.
 */
package app.landscape4

import app.moment.DeltaFlags

class LandscapeDelta {
  @JvmField
  var all: Boolean = false
  @JvmField
  var momentDelta: DeltaFlags? = null

  @JvmField
  var lightChanged = false
  @JvmField
  var weatherChanged = false
  @JvmField
  var airChanged = false
  @JvmField
  var dayChanged = false
  @JvmField
  var sizeChanged = false
  @JvmField
  var viewChanged = false
  @JvmField
  var locationChanged = false

  /**
   * The context became visible or hidden, so playing content starts or stops.
   */
  @JvmField
  var playStateChanged = false

  fun isPlayStateChanged(): Boolean = playStateChanged

  /**
   * Same flag as lightChanged.
   */
  var light: Boolean
    get() = lightChanged
    set(value) {
      lightChanged = value
    }

  var isPending = false
    set(pending) {
      field = pending
    }

  init {
    count += 1.0f
  }

  fun applyTo(landscapeContext: LandscapeContext) {

  }

  /**
   * Lists the all, moment delta, weather, air, day and light entries that are set, each after a
   * newline. With none set, it gives an empty string.
   */
  override fun toString(): String {
    var result = ""
    if (all)
      result += "\nall"
    if (momentDelta != null) {
      result += "\nmomentModelDelta..."
      result += "\n$momentDelta"
    }
    if (weatherChanged)
      result += "\nweather"
    if (airChanged)
      result += "\nair"
    if (dayChanged)
      result += "\nday"
    if (lightChanged)
      result += "\nlight"
    return result
  }

  companion object {
    private var count = 0f // number of created deltas
  }
}
