/*
 * Holds an asset path and a scale factor; setting scale to a different value dispatches changed
 * with a null payload.
 */
package app.assets

import rs.lib.mp.event.EventDispatcher

open class AssetManager2(val assetsPath: String) {
    @JvmField
    var changed = EventDispatcher<Any?>(true)

    var scale: Float = 1.0f
        set(value) {
            if (field == value) {
                return
            }
            field = value
            changed.dispatch(null)
        }

    fun dispose() {
    }
}
