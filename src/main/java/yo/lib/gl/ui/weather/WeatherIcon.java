/*
 * Shows one weather condition as a textured quad picked from a frame array indexed by the integer
 * ids below. selectWeather asks the stage's icon picker for an id and passes it to select, which
 * swaps the frame and adds a second cloud quad for rain, snow and thunderstorm. Both quads are
 * dimmed when a known precipitation chance is low. frameIndex and myPrecipitationChance are the
 * state that select, updateRainAlpha and setPrecipitationChance share.
 */
package yo.lib.gl.ui.weather;

import rs.lib.gl.ui.UiControl;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.TextureQuad;
import rs.lib.mp.pixi.TextureRegion;

import weather.CurrentWeather;

import yo.lib.gl.stage.AndroidYoStage;

public class WeatherIcon extends UiControl {
	public static final int CLEAR;
	public static final float HORIZONTAL_PADDING = 2.0F;
	public static final double TRANSPARENT_PRECIPITATION_CHANCE = 0.5;
	private static int INDEX;
	public static final int FAIR;
	public static final int PARTLY_CLOUDY;
	public static final int MOSTLY_CLOUDY;
	public static final int CLEAR_NIGHT;
	public static final int FAIR_NIGHT;
	public static final int PARTLY_CLOUDY_NIGHT;
	public static final int MOSTLY_CLOUDY_NIGHT;
	public static final int OVERCAST;
	public static final int LIGHT_RAIN;
	public static final int RAIN;
	public static final int HEAVY_RAIN;
	public static final int LIGHT_SNOW;
	public static final int SNOW;
	public static final int HEAVY_SNOW;
	public static final int THUNDERSTORM;
	public static final int UNSUPPORTED;
	public static final int DUST;
	public static final int FOG;
	public static final int HAZE;
	public static final int SMOKE;
	public static final int THICK_MIST;
	public static final int PRECIPITATION_CLOUD;
	public static final int THUNDERSTORM_CLOUD;
	public static final int LOCK;
	public static final int BOUNDS;
	private static String[] ourNames;
	/**
	 * Id of the frame on screen; -1 means nothing has been selected yet.
	 */
	public int frameIndex = -1;
	/**
	 * NaN means the chance is unknown, which keeps full opacity.
	 */
	private float myPrecipitationChance = Float.NaN;
	private TextureQuad myImage = null;
	private TextureQuad myPrecipitationCloud = null;
	/**
	 * Indexed by icon id, so it needs an entry for every id that is selected, plus
	 * PRECIPITATION_CLOUD and THUNDERSTORM_CLOUD when rain, snow or thunderstorm is shown.
	 */
	private TextureRegion[] mySubTextures;

	static {
		// Icon ids are consecutive frame indices; INDEX ends up as the frame count
		CLEAR = INDEX++;
		FAIR = INDEX++;
		PARTLY_CLOUDY = INDEX++;
		MOSTLY_CLOUDY = INDEX++;
		CLEAR_NIGHT = INDEX++;
		FAIR_NIGHT = INDEX++;
		PARTLY_CLOUDY_NIGHT = INDEX++;
		MOSTLY_CLOUDY_NIGHT = INDEX++;
		OVERCAST = INDEX++;
		LIGHT_RAIN = INDEX++;
		RAIN = INDEX++;
		HEAVY_RAIN = INDEX++;
		LIGHT_SNOW = INDEX++;
		SNOW = INDEX++;
		HEAVY_SNOW = INDEX++;
		THUNDERSTORM = INDEX++;
		UNSUPPORTED = INDEX++;
		DUST = INDEX++;
		FOG = INDEX++;
		HAZE = INDEX++;
		SMOKE = INDEX++;
		THICK_MIST = INDEX++;
		PRECIPITATION_CLOUD = INDEX++;
		THUNDERSTORM_CLOUD = INDEX++;
		LOCK = INDEX++;
		BOUNDS = INDEX++;
		// Sized by INDEX (26), so every id from CLEAR (0) to BOUNDS (25) has a name slot.
		ourNames = new String[INDEX];
		ourNames[CLEAR] = "clear";
		ourNames[FAIR] = "fair";
		ourNames[PARTLY_CLOUDY] = "partlyCloudy";
		ourNames[MOSTLY_CLOUDY] = "mostlyCloudy";
		ourNames[CLEAR_NIGHT] = "clear_night";
		ourNames[FAIR_NIGHT] = "fair_night";
		ourNames[PARTLY_CLOUDY_NIGHT] = "partlyCloudy_night";
		ourNames[MOSTLY_CLOUDY_NIGHT] = "mostlyCloudy_night";
		ourNames[OVERCAST] = "cloudy";
		ourNames[LIGHT_RAIN] = "lightRain";
		ourNames[RAIN] = "rain";
		ourNames[HEAVY_RAIN] = "heavyRain";
		ourNames[LIGHT_SNOW] = "lightSnow";
		ourNames[SNOW] = "snow";
		ourNames[HEAVY_SNOW] = "heavySnow";
		ourNames[THUNDERSTORM] = "thunderstorm";
		ourNames[UNSUPPORTED] = "unsupported";
		ourNames[DUST] = "dust";
		ourNames[FOG] = "fog";
		ourNames[HAZE] = "haze";
		ourNames[SMOKE] = "smoke";
		ourNames[THICK_MIST] = "thickMist";
		ourNames[PRECIPITATION_CLOUD] = "precipitationCloud";
		ourNames[THUNDERSTORM_CLOUD] = "thunderCloud";
		ourNames[LOCK] = "lock";
		ourNames[BOUNDS] = "bounds";
	}

	public WeatherIcon(TextureRegion[] regs) {
		this.mySubTextures = regs;
	}

	/**
	 * Rain ranks 5 and snow 4; every other id returns CLEAR, which is 0.
	 */
	public static int getImportanceIndex(int id) {
		if(isRain(id)) {
			return 5;
		} else if(isSnow(id)) {
			return 4;
		} else {
			return CLEAR;
		}
	}

	/**
	 * Light ids map to 0, normal to 1 and heavy to 2, for rain and snow alike; any other id gives
	 * -1.
	 */
	public static int getIntensityIndex(int id) {
		return id != LIGHT_RAIN && id != LIGHT_SNOW?(id != RAIN && id != SNOW?(id != HEAVY_RAIN && id != HEAVY_SNOW?-1:2):1):0;
	}

	public static String getName(int id) {
		return ourNames[id];
	}

	/**
	 * Returns the shared array itself, so writing to it changes what getName returns.
	 */
	public static String[] getNames() {
		return ourNames;
	}

	public static boolean isPrecipitation(int id) {
		return !isRain(id) && !isSnow(id)?false:true;
	}

	public static boolean isRain(int id) {
		return id != RAIN && id != LIGHT_RAIN && id != HEAVY_RAIN?false:true;
	}

	public static boolean isSnow(int id) {
		return id != SNOW && id != LIGHT_SNOW && id != HEAVY_SNOW?false:true;
	}

	private void select(int index) {
		boolean visible;
		// UNSUPPORTED and -1 only hide the control; frameIndex keeps its old value.
		if(index != UNSUPPORTED && index != -1) {
			visible = true;
		} else {
			visible = false;
		}

		this.setVisible(visible);
		if(visible) {
			// Reselecting the frame already shown does nothing, so the alpha and the cloud stay as
			// they are.
			if(this.frameIndex != index) {
				this.frameIndex = index;
				TextureRegion texture = this.mySubTextures[index];
				if(this.myImage == null) {
					this.myImage = new TextureQuad(texture);
					this.myImage.setFiltering(2);
					this.addChild(this.myImage);
				} else {
					this.myImage.setSubTexture(texture);
				}

				// Resets the dimming from the previous frame; only the precipitation branch below
				// applies it again.
				this.myImage.setAlpha(1.0F);
				if(!isPrecipitation(index) && index != THUNDERSTORM) {
					if(this.myPrecipitationCloud != null) {
						this.myPrecipitationCloud.setVisible(false);
					}
				} else {
					if(this.myPrecipitationCloud == null) {
						TextureRegion cloudTexture = this.mySubTextures[PRECIPITATION_CLOUD];
						this.myPrecipitationCloud = new TextureQuad(cloudTexture);
						this.myPrecipitationCloud.setFiltering(2);
						this.addChild(this.myPrecipitationCloud);
					}

					int cloudIndex = PRECIPITATION_CLOUD;
					if(index == THUNDERSTORM) {
						cloudIndex = THUNDERSTORM_CLOUD;
					}

					// The quad is reused, and only its texture switches between the plain and the
					// thunder cloud.
					this.myPrecipitationCloud.setSubTexture(this.mySubTextures[cloudIndex]);
					this.myPrecipitationCloud.setVisible(true);
					this.updateRainAlpha();
				}

				float width = this.myImage.getWidth();
				// The size comes from the main image only; the cloud quad does not change it.
				this.setSize(width, this.myImage.getHeight());
			}
		}
	}

	// Dims the icon when the precipitation chance is known and low
	private void updateRainAlpha() {
		boolean noChance = Float.isNaN(this.myPrecipitationChance);
		float alpha = 1.0F;
		// Example: RAIN with chance 0.3 gives alpha 0.6; chance 0.7 or NaN keeps 1.0; CLEAR is
		// never dimmed.
		if(!noChance && (isPrecipitation(this.frameIndex) || this.frameIndex == THUNDERSTORM)) {
			double chance = (double)this.myPrecipitationChance;
			double threshold = TRANSPARENT_PRECIPITATION_CHANCE;
			if(chance <= threshold) {
				alpha = 0.6F;
			}
		}

		DisplayObject object = this.myImage;
		if(object != null) {
			object.setAlpha(alpha);
		}

		object = this.myPrecipitationCloud;
		if(object != null) {
			object.setAlpha(alpha);
		}

	}

	/**
	 * Copies only the frame; the other icon's precipitation chance is not carried over.
	 */
	public void copyFrom(WeatherIcon icon) {
		this.select(icon.frameIndex);
	}

	public float getPrecipitationChance() {
		return this.myPrecipitationChance;
	}

	public void selectWeather(CurrentWeather weather, boolean isNight) {
		// select runs before the chance is stored, so a new frame is dimmed with the old chance
		// until setPrecipitationChance below updates it.
		int iconIndex = AndroidYoStage.getThreadInstance().getWeatherIconPicker().pickForDayTime(weather, isNight);
		this.select(iconIndex);
		float chance;
		if(weather.sky.precipitationChance.hasValue()) {
			chance = weather.sky.precipitationChance.getValue();
		} else {
			chance = Float.NaN;
		}

		this.setPrecipitationChance(chance);
	}

	public void setPrecipitationChance(float chance) {
		// NaN never equals NaN, so setting an unknown chance again still runs updateRainAlpha.
		if(this.myPrecipitationChance == chance) {
			return;
		}

		this.myPrecipitationChance = chance;
		this.updateRainAlpha();
	}
}
