package rs.lib.mp.color

/**
 * A color with a separate alpha; the same class as [AlphaColor].
 */
typealias ColorAlpha = AlphaColor
