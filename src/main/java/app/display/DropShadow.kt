package app.display

/**
 * A text shadow offset down and to the right; see [Shadow].
 */
class DropShadow(color: Int, alpha: Float) : Shadow(color, alpha)
