package rs.lib.mp.pixi

/**
 * A pointer (touch or mouse) event delivered to display objects; the same class as [PixiEvent].
 */
typealias RsMotionEvent = PixiEvent
