package app.landscape4

import app.moment.DeltaFlags

/**
 * Pending set of change flags. It is gathered between validations and dispatched through
 * LandscapeContext.onChange.
 */
class LandscapeDelta {
  var all: Boolean = false
  var momentDelta: DeltaFlags? = null

  var lightChanged = false
  var weatherChanged = false
  var airChanged = false
  var dayChanged = false

  var isPending = false
    set(pending) {
      field = pending
    }

  init {
    // Counts every delta ever created, across all contexts.
    count += 1.0f
  }

  fun applyTo(landscapeContext: LandscapeContext) {

  }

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
