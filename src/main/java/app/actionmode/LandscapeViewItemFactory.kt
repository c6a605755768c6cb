package app.actionmode

import yo.lib.mp.gl.landscape.model.LandscapeInfo

/**
 * Plain LandscapeViewItem flagged nearby, not a NearbyLandscapeItem.
 */
object LandscapeViewItemFactory {
    @JvmStatic
    fun create(category: String, id: String): LandscapeViewItem {
        val result = LandscapeViewItem(category, id)
        result.nearby = true
        return result
    }

    /** Item of a known landscape: the info is kept and its id used. */
    @JvmStatic
    fun create(category: String, info: LandscapeInfo): LandscapeViewItem {
        val result = LandscapeViewItem(category, info.id)
        result.landscapeInfo = info
        return result
    }
}
