package rs.lib.mp.pixi

/**
 * A pinch gesture event; the same class as [ScaleEvent].
 */
typealias ScaleChangeEvent = ScaleEvent
