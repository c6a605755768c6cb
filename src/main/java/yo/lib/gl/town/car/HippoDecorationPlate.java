package yo.lib.gl.town.car;

/**
 * A place for a decoration on the hippie bus side, in unscaled vector units, and its size.
 */
public class HippoDecorationPlate {
	public final float x;
	public final float y;
	public final float scale;

	public HippoDecorationPlate(float x, float y, float scale) {
		this.x = x;
		this.y = y;
		this.scale = scale;
	}
}
