/*
 * Runs the pond's soundscape. update first forwards to its own frog and duck controllers, which
 * pace themselves, and then sets a factor for rare waterbird calls that play only in daylight
 * outside winter and the naked season. As in the other controllers, a self-renewing DelayedAction
 * chain on the shared timer queue plays each call and schedules the next, and a change of factor
 * cancels and restarts the chain.
 */
package yo.lib.sound;

import app.datetime.DelayedAction;
import app.math.HexUtil;
import app.math.MathUtils;
import app.random.RandomUtils;

import sound.SoundManager;

public class PondSoundController extends MultiSoundController {
	private DelayedAction myPendingEvent;
	private FrogMultiSoundController myFrogController;
	private DuckMultiSoundController myDuckController;
	private float myDelayFactor = Float.NaN;
	private SoundManager mySoundPool;

	public PondSoundController(UniversalSoundContext soundContext) {
		super(soundContext);
		mySoundPool = new SoundManager(soundContext.soundManager);
		mySoundContext.add(mySoundPool);
		myFrogController = new FrogMultiSoundController(soundContext);
		myDuckController = new DuckMultiSoundController(soundContext);
	}

	private void scheduleSound() {
		final long delay;
		delay = (long)(myDelayFactor * 1000 * Math.random());
		final float f = (float)Math.random();
		String n = null;
		double d = f;
		// A draw below 0.3 picks one of the goose calls.
		if (d < 0.3) {
			n = "goose-" + HexUtil.padTwoDigits(RandomUtils.randomIntBetween(1, 3));
		}
		else
		if (d < 0.3) {
			n = "heron-" + HexUtil.padTwoDigits(RandomUtils.randomIntBetween(1, 3));
		}
		else
		if (f < 1) {
			n = "crane";
		}
		
		final String path = "yolib/" + n;
		DelayedAction r = new DelayedAction(delay) {

			@Override
			public void run(boolean isCancelled) {
				myPendingEvent = null;
				if (isCancelled) return;
				float pan = RandomUtils.randomFloatBetween(-1, 1);
				// Volume spans 0.04 to 0.24.
				float volume = (float)((0.01 + 0.05 * Math.random()) * 4);
				myPool.startSound(path, volume, pan, 0);
				scheduleSound();
			}
			
		};
		myPendingEvent = r;
		mySoundContext.timerQueue.add(r);
	}

	public void update() {
		myFrogController.update();
		myDuckController.update();
		
		float f = Float.NaN;
		if (!(mySoundContext.isWinterOrNaked())) {
			if (!Double.isNaN(mySoundContext.sunElevation) && mySoundContext.sunElevation > 0) {
				// The interpolate arguments pair elevation 0 with a factor of 500 and elevation 8
				// with 50, so the longest gap shrinks from about 500 s at sunrise toward 50 s
				// higher up.
				f = 50 * MathUtils.interpolate((float)mySoundContext.sunElevation, 0, 8, 10, 1);
			}		
		}

		if (myDelayFactor == f) return;
		myDelayFactor = f;
		
		if (myPendingEvent != null) {
			mySoundContext.timerQueue.remove(myPendingEvent);
		}
		
		if (!Float.isNaN(myDelayFactor)) {
			scheduleSound();
		}
	}

}
