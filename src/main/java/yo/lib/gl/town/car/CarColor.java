package yo.lib.gl.town.car;

/**
 * Body colour palettes of the town vehicles.
 */
public class CarColor {
	/** Soft colours of small round cars and baby carriages. */
	public static final int[] CUTE = new int[]{0x98cce7, 0xfc8482, 0x95cd69, 0xf5ce92, 0xe3d1c0, 0x6991be, 0xe95c5c, 0xfce025};
	/** Bugs and scooters. */
	public static final int[] BUG = new int[]{0xd8c7a5, 0x98cce7, 0xfc8482, 0x95cd69, 0xf5ce92, 0x5ae3fc, 0xeeeeee, 0x303030};
	/** Sport cars. */
	public static final int[] MUSTANG = new int[]{0xc0392b, 0x303030, 0xeeeeee, 0x2e5a8b, 0xf1c40f, 0x27ae60};
	/** Old solid saloons. */
	public static final int[] POBEDA = new int[]{0x303030, 0x4b5320, 0x556b7a, 0x7a2e2e, 0xd8c7a5, 0x888888};
	/** Ordinary cars painted like a taxi would not be. */
	public static final int[] TAXI = new int[]{0x303030, 0x888888, 0xeeeeee, 0x552726, 0x21324e, 0x6b8e23};
}
