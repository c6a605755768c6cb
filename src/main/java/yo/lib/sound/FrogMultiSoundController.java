/*
 * Plays frog croaks from twelve samples through a self-renewing DelayedAction chain on the shared
 * timer queue. update computes a delay factor from the season, sun, rain and temperature. When the
 * factor changes, the pending croak is cancelled and a new chain starts at the new pace; a NaN
 * factor stops the croaking.
 */
package yo.lib.sound;

import app.datetime.DelayedAction;
import app.math.HexUtil;
import app.math.MathUtils;
import app.random.RandomUtils;

public class FrogMultiSoundController extends MultiSoundController {
	private DelayedAction myPendingEvent;
	private float myDelayFactor = Float.NaN;

	public FrogMultiSoundController(UniversalSoundContext soundContext) {
		super(soundContext);
	}

	private void scheduleSound() {
		final long delay;
		// 3% of gaps may run up to four times the usual limit of factor seconds.
		if (Math.random() < 0.03) {
			delay = (long)(myDelayFactor * 4 * 1000 * Math.random());
		}
		else {
			delay = (long)(myDelayFactor * 1000 * Math.random());
		}
		
		final String name = "frog-" + HexUtil.padTwoDigits(RandomUtils.randomIntBetween(1, 12));

		DelayedAction r = new DelayedAction(delay) {

			@Override
			public void run(boolean isCancelled) {
				myPendingEvent = null;
				if (isCancelled) return;
				startSound(name);
				scheduleSound();
			}
			
		};
		myPendingEvent = r;
		mySoundContext.timerQueue.add(r);
	}

	private void startSound(String name) {
		float f = (float) Math.random();
		// Volume spans 0.16 to 0.96 and is skewed toward quiet by the fourth power.
		myPool.startSound("yolib/" + name, (0.2f + 1.0f * f * f * f * f) * 0.2f * 4, RandomUtils.randomFloatBetween(-1, 1), 0);
	}

	public void update() {
		float f = Float.NaN;
		if (!(mySoundContext.isWinterOrNaked())) {
			f = 10;

			// The scaling applies only while the sun is not rising and is below elevation 1. The
			// interpolate arguments pair elevation 0 with 0.1 and elevations -1 and 1 with 1, so
			// near the horizon a base of 10 drops toward 1 and croaks come up to ten times as
			// often.
			if (!Double.isNaN(mySoundContext.sunElevation) && !mySoundContext.isSunRising) {
				if (mySoundContext.sunElevation < 0) {
					f *= MathUtils.interpolate((float)mySoundContext.sunElevation, -1, 0, 1, 0.1f);
				}
				else if (mySoundContext.sunElevation < 1) {
					f *= MathUtils.interpolate((float)mySoundContext.sunElevation, 0, 1, 0.1f, 1);
				}
			}

			if (mySoundContext.rainIntensity != null) {
				if ("light".equals(mySoundContext.rainIntensity)) {
					// Light rain doubles the gaps; other rain or hail silences the frogs.
					f *= 2;
				}
				else f = Float.NaN;
			}

			if (mySoundContext.tem < 0) {
				f = Float.NaN;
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
