package rs.lib.mp.color

/**
 * A hue, saturation and lightness color; the same class as [HslColor].
 */
typealias ColorHsl = HslColor
