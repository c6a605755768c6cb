package map

import app.map2.MapMarker

/**
 * A marker on the map as the app sees it: the platform marker's id and visibility, and its info
 * bubble.
 */
interface IMarker : MapMarker {
    fun isVisible(): Boolean

    fun showBubble()
}
