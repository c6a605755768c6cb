package map

/**
 * A point on the screen in pixels (screenX, screenY): the map projection's screen point.
 */
typealias IScreenPoint = app.map2.ScreenPoint
