/*
 * Sets up an animated sea surface with a looping wave sound for a landscape. The sound exists only
 * when a sound engine is available at init. Attach and detach start and stop it, and dispose
 * releases it. Whether it is heard is recomputed from play state and temperature on every play
 * change and every wave-sheet update. doInitWater scales the water bounds and wave geometry by the
 * vector scale and builds the main wave sheet from the shared sea-wave texture, plus an optional
 * moon sheet derived from it. The update hooks set wave amplitude from the squared wind speed.
 */
package torrivo;

import rs.lib.mp.pixi.Rectangle;

import rs.lib.android.pixi.GlTexture;
import sound.SingleSound;
import sound.SoundEngine;
import app.math.MathUtils;
import yo.lib.mp.gl.core.CoreGlView;

import yo.lib.gl.effects.water.animated.WaveSheet;
import yo.lib.gl.stage.landscape.parts.AnimatedWaterPart;

public class WaterWavesPart extends AnimatedWaterPart {
	/**
	 * Water area in unscaled vector units; doInitWater multiplies each edge by the vector scale
	 * and never changes this shared instance.
	 */
	private static final Rectangle bounds = new Rectangle(72, 10, 890, 79);
	private SingleSound waveSound;

	public WaterWavesPart () {
		super("waterPart_mc", "beacon_mc");
	}

	/**
	 * Sound is enabled only while playing and when the temperature is unknown (NaN) or above -2;
	 * for example, -5 disables it even while playing.
	 */
	private void updateSound () {
		if (waveSound == null) return;
		float temperature = context.getWeather().temperature.getValue();
		boolean enable = isPlay() && (Float.isNaN(temperature) || temperature > -2);
		waveSound.setEnabled(enable);
	}

	@Override
	protected void doAttach () {
		super.doAttach();
		// Enabled state is set before playback starts, so a stopped or frozen scene does not begin
		// audible.
		if (waveSound != null) {
			updateSound();
			waveSound.setPlaying(true);
		}
	}

	@Override
	protected void doDetach () {
		super.doDetach();
		if (waveSound != null) {
			waveSound.setPlaying(false);
		}
	}

	@Override
	protected void doDispose () {
		if (waveSound != null) {
			waveSound.dispose();
		}
	}

	@Override
	protected void doInit () {
		super.doInit();
		// Without a sound manager waveSound stays null, and every sound path below checks for
		// that.
		SoundEngine soundMan = (SoundEngine)getSoundManager();
		if (soundMan != null) {
			SingleSound waveSound = new SingleSound(soundMan, "yolib/waves_loop_1.ogg");
			waveSound.index = 5;
			this.waveSound = waveSound;
			waveSound.setVolume(0.2f);
		}
	}

	@Override
	protected void doInitWater () {
		float s = getVectorScale();
		Rectangle b = bounds;
		// With a vector scale of 2, the bounds (72, 10, 890, 79) become (144, 20, 1780, 158).
		Rectangle bounds = new Rectangle(b.getLeft() * s, b.getTop() * s, b.getWidth() * s, b.getHeight() * s);
		myWater.setBounds2(bounds);

		setDistanceRange(400, 1500);
		GlTexture texture = (GlTexture)CoreGlView.getThreadInstance().getCoreTexturesRepo().getSeaWave().getTexture();
		WaveSheet waveSheet = new WaveSheet(texture);
		waveSheet.name = "sea wave sheet";
		myWater.setWaveSheet(waveSheet);
		waveSheet.setWaveIdentityScale(6 * s);
		waveSheet.periodMs = 2000;
		waveSheet.waveShiftXDiameter = 20;
		waveSheet.setFocalLength(200);
		waveSheet.setEyeY(300 * s);
		waveSheet.setX(500 * s);
		waveSheet.setFrontScreenWidth(400 * s);
		waveSheet.setFrontZ(400);
		waveSheet.setBackZ(1700);

		// The moon sheet copies the configured main sheet first, so it must be built after the
		// main sheet's settings; only its width and back depth are overridden.
		if (myShowMoonWaves) {
			WaveSheet moonWaveSheet = createMoonWaveSheetFromSource(waveSheet);
			moonWaveSheet.name = "sea Moon wave sheet";
			moonWaveSheet.setFrontScreenWidth(20 * s);
			moonWaveSheet.setBackZ(1700);
			myWater.setMoonWaveSheet(moonWaveSheet);
		}
	}

	@Override
	protected void doPlay (boolean value) {
		super.doPlay(value);
		if (waveSound == null) return;
		updateSound();
	}

	@Override
	protected void doUpdateMoonWaveSheet (WaveSheet waveSheet) {
		float windFactor = context.getWindSpeed();
		// Squaring makes the amplitude grow faster in strong wind; the 0 to 20² range it is mapped
		// over is expressed in the same squared units.
		windFactor *= windFactor;
		float amplitude = MathUtils.interpolate(windFactor, 0, (float)Math.pow(20, 2), 0.4f, 0.7f);
		float density = MathUtils.interpolate(windFactor, 0, (float)Math.pow(20, 2), 0.01f, 0.02f);
		isNoWaveTemperature();
		waveSheet.setDensity(0.0005f);
		waveSheet.setAmplitude(amplitude);
	}

	@Override
	protected void doUpdateWaveSheet () {
		WaveSheet waveSheet = myWater.getWaveSheet();
		if (waveSheet == null) return;
		float windFactor = context.getWindSpeed();
		// Squared wind speed drives the amplitude across a 0 to 400 range, while density is set to
		// a fixed value.
		windFactor *= windFactor;
		float density = MathUtils.interpolate(windFactor, 0, (float)Math.pow(15, 2), 0.0001f, 0.0002f);
		float amplitude = MathUtils.interpolate(windFactor, 0, (float)Math.pow(20, 2), 0.5f, 1);
		waveSheet.setDensity(0.00004f);
		waveSheet.setAmplitude(amplitude);
		// Each wave update re-evaluates the sound, so a temperature change reaches the sound on
		// the next update.
		if (waveSound != null) updateSound();
	}
}
