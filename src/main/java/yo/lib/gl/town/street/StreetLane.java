package yo.lib.gl.town.street;

import java.util.List;

/**
 * One lane of a car street: the direction cars drive in it (1 = to the left, 2 = to the right) and
 * its depth z1..z2 (z2 = z1 for a flat lane). street is set when the map is built; pois are the
 * places where a car may stop (doors, cafes).
 */
public class StreetLane {
	public int direction;
	public float z1;
	public float z2;
	public Street street;
	public List<StreetLocation> pois;

	public StreetLane(int direction, float z) {
		this(direction, z, z);
	}

	public StreetLane(int direction, float z1, float z2) {
		this.direction = direction;
		this.z1 = z1;
		this.z2 = z2;
	}

	/**
	 * Depth of the lane at screen x, going linearly from z1 at the street start to z2 at its end.
	 */
	public float getZForX(float x) {
		if (street == null || z1 == z2 || street.x2 == street.x1) {
			return z1;
		}
		float p = (x - street.x1) / (street.x2 - street.x1);
		return z1 + (z2 - z1) * p;
	}

	@Override
	public String toString() {
		return "StreetLane direction=" + direction + ", z1=" + z1 + ", z2=" + z2;
	}
}
