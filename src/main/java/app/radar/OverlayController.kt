package app.radar

/**
 * What the weather cells under the radar timeline need from the radar overlays: the frame time
 * moments, in time order.
 */
interface OverlayController {
    val timeMoments: List<TimeMoment>
}
