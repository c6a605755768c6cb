package rs.lib.mp.color;

/**
 * A hue, saturation and lightness color; see {@link HslColor}.
 */
public class Hsl extends HslColor {
}
