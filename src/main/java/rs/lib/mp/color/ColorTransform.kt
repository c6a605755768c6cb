package rs.lib.mp.color

/**
 * A color with a separate alpha, as read from a color table; the same class as [AlphaColor].
 */
typealias ColorTransform = AlphaColor
