/*
 * A landscape item always in the "near" category, shown in lists but disabled.
 */
package app.actionmode

class NearbyLandscapeItem(id: String) : LandscapeViewItem("near", id) {
    init {
        enabled = false
        visibleInList = true
    }

    override fun clone(): Any {
        return super.clone()
    }
}
