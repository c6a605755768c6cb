package rs.lib.mp.color

/**
 * A color split into hue, saturation, lightness and alpha; the same class as [HslColor].
 */
typealias ColorComponents = HslColor
