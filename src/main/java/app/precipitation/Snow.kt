package app.precipitation

import app.data2.FloatEntity

/**
 * Snow depth on the ground in cm; json {"value":"12"}.
 */
class Snow : FloatEntity() {
    val hasValue: Boolean
        get() = hasValue()

    fun copyFrom(p: Snow) {
        copyFloatFrom(p)
    }
}
