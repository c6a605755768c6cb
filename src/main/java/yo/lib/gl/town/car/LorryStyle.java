package yo.lib.gl.town.car;

/**
 * The three colours of a lorry: cab (color1), box (color2) and trim (color3). A one-colour style
 * paints everything in it.
 */
public class LorryStyle {
	public final int color1;
	public final int color2;
	public final int color3;

	public LorryStyle(int color) {
		this(color, color, color);
	}

	public LorryStyle(int color1, int color2, int color3) {
		this.color1 = color1;
		this.color2 = color2;
		this.color3 = color3;
	}
}
