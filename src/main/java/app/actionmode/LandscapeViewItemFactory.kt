package app.actionmode

/**
 * Plain LandscapeViewItem flagged nearby, not a NearbyLandscapeItem.
 */
fun create(category: String, id: String): LandscapeViewItem {
    val result = LandscapeViewItem(category, id)
    result.nearby = true
    return result
}
