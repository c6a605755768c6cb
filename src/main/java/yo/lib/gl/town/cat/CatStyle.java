package yo.lib.gl.town.cat;

/**
 * Fur colour of a cat and the colour of its stripes; -1 stripe colour means no stripes.
 */
public class CatStyle {
    public final int color;
    public final int stripeColor;

    public CatStyle(int color) {
        this(color, -1);
    }

    public CatStyle(int color, int stripeColor) {
        this.color = color;
        this.stripeColor = stripeColor;
    }
}
