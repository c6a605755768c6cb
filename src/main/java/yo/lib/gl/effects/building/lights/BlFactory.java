/*
 * Picks window light colours from fixed integer palettes. Business colours are drawn uniformly,
 * then shaded through ColorShade.applyShade by a random amount in [-0.5, 0). Living and distant
 * colours are drawn uniformly from LIVING_ROOM_COLORS, and the duty colour is always the first
 * DUTY_ROOM_COLORS entry.
 */
package yo.lib.gl.effects.building.lights;

import rs.lib.mp.color.ColorShade;

public class BlFactory {
	public static final int[] BUSINESS_ROOM_COLORS = new int[]{15398088, 15660025, 14276327, 15659517, 15130607, 10941416, 15659486, 12316393, 14479089, 15396548, 14545637, 12515071, 11334643, 14153449, 13562323, 15463916, 13956853, 15660763, 13956344, 14873588, 15660540, 14546687, 15136511, 13030897, 6406384, 13559282, 15462133, 14087931, 13367039, 15263230, 11923196, 13498111};
	public static final int[] DUTY_ROOM_COLORS = new int[]{9029085, 0};
	public static final int[] LIVING_ROOM_COLORS = new int[]{16179407, 15982522, 15196889, 16169829, 15525080, 10605269, 12894416, 16244394, 15917265, 16764062, 15900553, 15445889, 15373426, 16111837, 13816285, 12966617, 16703964, 15854038, 16769996, 16766861, 16773294, 16768656, 16772221, 16439411, 16707757, 16768153, 14019516, 13954269, 9029085, 9821916, 16764822, 16764326};

	public static int randomiseBusinessWindowColor() {
		int[] colors = BUSINESS_ROOM_COLORS;
		// Math.random() is below 1, so the floored index stays between 0 and length - 1.
		double index = Math.random() * colors.length;
		return ColorShade.applyShade(colors[((int) Math.floor(index))], (float) (Math.random() * 0.5 + -0.5));
	}

	public static int randomiseDistantWindowColor() {
		return LIVING_ROOM_COLORS[((int) Math.floor(LIVING_ROOM_COLORS.length * Math.random()))];
	}

	public static int randomiseDutyWindowColor() {
		return randomiseDutyWindowColor(-1);
	}

	/**
	 * -1 means no colour was given and is replaced by the palette pick; any other value comes back
	 * unchanged.
	 */
	public static int randomiseDutyWindowColor(int color) {
		if (color == -1) {
			color = DUTY_ROOM_COLORS[0];
		}
		return color;
	}

	public static int randomiseLivingWindowColor() {
		return randomiseLivingWindowColor(-1);
	}

	/**
	 * Same -1 rule as the duty overload, but the replacement is a random living-room colour.
	 */
	public static int randomiseLivingWindowColor(int color) {
		if (color == -1) {
			color = LIVING_ROOM_COLORS[((int) Math.floor(Math.random() * LIVING_ROOM_COLORS.length))];
		}
		return color;
	}
}
