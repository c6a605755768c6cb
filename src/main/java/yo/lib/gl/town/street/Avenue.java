package yo.lib.gl.town.street;

import java.util.List;

/**
 * A road going in depth, from z1 (near) to z2 (far). Its middle line goes from x1 (at z1) to x2
 * (at z2), and its width from width1 to width2. Walkers keep to the right: those going away
 * (direction 3) on the right half, those coming closer (direction 4) on the left half.
 */
public class Avenue extends Road {
	public float width1;
	public float width2;
	public List<StreetLocation> pois;

	public Avenue(float x1, float x2, float width1, float width2, float z1, float z2) {
		super(x1, x2, z1, z2);
		this.width1 = width1;
		this.width2 = width2;
	}

	/**
	 * 0 at z1, 1 at z2.
	 */
	private float progressForZ(float z) {
		if (z1 == z2) {
			return 0;
		}
		return (z - z1) / (z2 - z1);
	}

	public float getWidthForZ(float z) {
		return width1 + (width2 - width1) * progressForZ(z);
	}

	/**
	 * Screen x of a walker at depth z going in the given direction; any other direction gives the
	 * middle line.
	 */
	public float getXForZ(float z, int direction) {
		float p = progressForZ(z);
		float x = x1 + (x2 - x1) * p;
		float w = getWidthForZ(z);
		if (direction == 3) {
			x += w / 4;
		} else if (direction == 4) {
			x -= w / 4;
		}
		return x;
	}

	@Override
	public String toString() {
		return super.toString() + ", width1=" + width1 + ", width2=" + width2;
	}
}
