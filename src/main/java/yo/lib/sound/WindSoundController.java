/*
 * Plays one looping wind sound whose volume follows the wind model's speed. update is called on
 * each landscape refresh. It selects the loop, stops the previous loop if the choice changed,
 * stores the volume factor and starts playback. Wind-model change events then rescale the volume
 * through updateVolume.
 */
package yo.lib.sound;

import app.math.MathUtils;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import sound.SingleSound;

import yo.lib.gl.stage.util.DynamicWindModel;

public class WindSoundController {
	private UniversalSoundContext mySoundContext;
	private DynamicWindModel myWindModel;
	private SingleSound myCleanWindLoop;
	private SingleSound myWindLoop;
	/**
	 * NaN means update has not chosen a loop yet, so speed events arriving before then are ignored
	 * by updateVolume.
	 */
	private float myWindVolumeFactor = Float.NaN;
    public boolean leavesSupport = true;

	public WindSoundController(UniversalSoundContext soundContext, DynamicWindModel windModel) {
		mySoundContext = soundContext;
		myWindModel = windModel;

		myCleanWindLoop = new SingleSound(soundContext.soundManager, "yolib/wind_loop_1.ogg");
		myCleanWindLoop.index = 5;
		mySoundContext.add(myCleanWindLoop);

		myWindModel.onChange.add(onWindSpeedChange);
	}

	private void updateVolume () {
		float windFactor = myWindVolumeFactor;
		if(Float.isNaN(windFactor)) return;
		
		SingleSound s = myWindLoop;
		float windSpeed = myWindModel.getSpeed();
		// The squared speed is mapped from the range 4..400 onto a gain of 0.08..1. For example,
		// speed 2 gives 4 and the quiet end, and speed 20 gives 400 and full gain.
		float gain = MathUtils.interpolate(Math.abs(windSpeed * windSpeed), 4, 400, 0.08f, 1);
		s.setVolume(gain * windFactor);
	}

	private EventListener<Object> onWindSpeedChange = new EventListener<Object>() {
		@Override
		public void onEvent(Object event) {
			updateVolume();
		}
	};

	public void dispose () {
		myWindModel.onChange.remove(onWindSpeedChange);
	}

	public void update () {
		boolean isCold = "winter".equals(mySoundContext.seasonId);
		isCold = isCold || "naked".equals(mySoundContext.seasonId);

		// select wind loop asset

		SingleSound s = myCleanWindLoop;
		float windFactor = 1;

		// switch wind assets if necessary

		if(myWindLoop != s) {
			// The old loop is stopped before it is replaced, so two wind loops never play at once.
			if(myWindLoop != null) {
				myWindLoop.setPlaying(false);
			}
			myWindLoop = s;
		}

		// update wind

		myWindVolumeFactor = windFactor;

		// With the factor at 1 this is true, so the loop plays and gets its first volume straight
		// away rather than waiting for a wind event.
		boolean hasWind = !Float.isNaN(myWindVolumeFactor);
		s.setPlaying(hasWind);
		if(hasWind) {
			updateVolume();
		}
	}

}
