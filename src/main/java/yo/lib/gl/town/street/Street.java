package yo.lib.gl.town.street;

/**
 * A road that can also pick random positions along its length and across its depth.
 */
public class Street extends Road {
	public Street(float x1, float x2, float z1) {
		this(x1, x2, z1, Float.NaN);
	}

	public Street(float x1, float x2, float z1, float z2) {
		super(x1, x2, z1, z2);
	}

	/**
	 * Uniform between x1 and x2; x2 itself is not returned since Math.random is below 1.
	 */
	public float randomiseX() {
		return (float)(x1 + (x2 - x1) * Math.random());
	}
	
	public float randomiseZ() {
		return (float)(z2 + (z1 - z2) * Math.random());
	}
}
