package yo.lib.gl.town.street;

import app.landscape4.LandscapeContext;

import rs.lib.mp.interpolator.InterpolationPoint;
import rs.lib.mp.interpolator.Interpolator;

import weather.CurrentWeather;

/**
 * How busy the street is now, 0..1: by the local hour (empty at night, busiest in the evening),
 * lower in rain, snow and frost. A debug density, when set, is used instead.
 */
public class MenDensityController {
	private static final Interpolator ourHourDensity = new Interpolator(
		new InterpolationPoint[] {
			new InterpolationPoint(0, 0.1f),
			new InterpolationPoint(5, 0.05f),
			new InterpolationPoint(7, 0.4f),
			new InterpolationPoint(9, 0.7f),
			new InterpolationPoint(12, 0.6f),
			new InterpolationPoint(18, 1f),
			new InterpolationPoint(21, 0.7f),
			new InterpolationPoint(23, 0.3f),
			new InterpolationPoint(24, 0.1f)
		});

	private final LandscapeContext myContext;
	private float myDebugDensity = Float.NaN;

	public MenDensityController(LandscapeContext context) {
		myContext = context;
	}

	/**
	 * NaN switches the debug density off.
	 */
	public void setDebugDensity(float value) {
		myDebugDensity = value;
	}

	public float findCurrentDensity() {
		if (!Float.isNaN(myDebugDensity)) return myDebugDensity;
		float hour = myContext.getMoment().getLocalRealHour();
		float density = (Float) ourHourDensity.get(hour);
		CurrentWeather weather = myContext.getWeather();
		if (weather != null) {
			if (weather.sky.precipitation.isRain() || weather.sky.precipitation.isHail()) {
				density *= 0.4f;
			} else if (weather.sky.precipitation.isSnow()) {
				density *= 0.7f;
			}
			float t = weather.feelsLike.getValue();
			if (!Float.isNaN(t) && t < -15) density *= 0.5f;
		}
		return Math.max(0, Math.min(1, density));
	}
}
