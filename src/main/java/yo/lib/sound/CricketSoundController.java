package yo.lib.sound;

import rs.lib.sound.SoundPlayer;

/**
 * Crickets chirp on warm nights: the loop plays when the sun is below the horizon, outside winter,
 * without rain and above 10 degrees; it gets louder with warmth (10..25 degrees).
 */
public class CricketSoundController {
	private static final float MIN_TEMPERATURE = 10;
	private static final float FULL_TEMPERATURE = 25;

	private UniversalSoundContext mySoundContext;
	private SoundPlayer myLoop;

	public CricketSoundController(UniversalSoundContext soundContext) {
		mySoundContext = soundContext;
	}

	/**
	 * Call after the sound context has read the landscape context.
	 */
	public void update() {
		UniversalSoundContext c = mySoundContext;
		boolean isNight = !Double.isNaN(c.sunElevation) && c.sunElevation < 0;
		boolean isWarm = !Float.isNaN(c.tem) && c.tem > MIN_TEMPERATURE;
		boolean play = isNight && isWarm && !c.isWinterOrNaked() && c.rainIntensity == null;
		if (!play) {
			if (myLoop != null) myLoop.setPlayRequested(false);
			return;
		}
		if (myLoop == null) {
			myLoop = SoundPlayer.create(c.soundManager, "yolib/crickets_loop_1");
			myLoop.setLooping(true);
			c.add(myLoop);
		}
		float k = (Math.min(c.tem, FULL_TEMPERATURE) - MIN_TEMPERATURE) / (FULL_TEMPERATURE - MIN_TEMPERATURE);
		myLoop.setVolume(0.1f + 0.3f * k);
		myLoop.setPlayRequested(true);
	}
}
