/*
 * Turns sun elevation into volume factors, with NaN meaning off. The dawn factor peaks at 1 on the
 * horizon and fades toward 0 at +10 and -10; the day factor rises from 0 at the horizon to 1 at
 * 10.
 */
package yo.lib.sound;

import app.math.MathUtils;

public class SoundControllerUtil {

	public static float findDawnVolumeFactor(double elevation) {
		if (Double.isNaN(elevation)) {
			return Float.NaN;
		}
		if (elevation > 10) return Float.NaN;
		if (elevation > 0) return MathUtils.interpolate((float)elevation, 10, 0, 0, 1);
		return MathUtils.interpolate((float)elevation, 0, -10, 1, 0);
	}

	public static float findDayVolumeFactor(float sunElevation) {
		if (Float.isNaN(sunElevation) || sunElevation < 0) return Float.NaN;
		return MathUtils.interpolate(sunElevation, 0, 10, 0, 1);
	}

}
