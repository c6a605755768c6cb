/*
 * Plays random duck calls through a self-renewing chain of DelayedActions on the shared timer
 * queue. The chain's pace comes from a delay factor that update derives from the season, rain and
 * temperature. A NaN factor silences the ducks, and any change to the factor cancels the pending
 * call and starts a new chain at the new pace.
 */
package yo.lib.sound;

import app.datetime.DelayedAction;
import app.math.HexUtil;
import app.random.RandomUtils;

public class DuckMultiSoundController extends MultiSoundController {

	private DelayedAction myPendingEvent;
	private float myDelayFactor = Float.NaN;
	/**
	 * These weather fields are public and filled by nothing; update reads the season, rain and
	 * temperature from the sound context.
	 */
	public String seasonId;
	public float sunElevation;
	public String rainIntensity;
	public float tem;
	public float windSpeed;
	public boolean isSunRising;

	public DuckMultiSoundController(UniversalSoundContext soundContext) {
		super(soundContext);
	}

	private void scheduleSound() {
		final long delay;
		// The factor counts seconds: at 10, gaps run up to 10 s, and 1% of gaps may stretch to 40
		// s.
		if (Math.random() < 0.01) {
			delay = (long)(myDelayFactor * 4 * 1000 * Math.random());
		}
		else {
			delay = (long)(myDelayFactor * 1000 * Math.random());
		}

		DelayedAction r = new DelayedAction(delay) {

			@Override
			public void run(boolean isCancelled) {
				myPendingEvent = null;
				if (isCancelled) return;
				int n = RandomUtils.randomIntBetween(1, 8);
				startSound(n);
				scheduleSound();
			}
			
		};
		myPendingEvent = r;
		mySoundContext.timerQueue.add(r);
	}

	private void startSound(int n) {
		String name = "duck-" + HexUtil.padTwoDigits(n);
		name = "yolib/" + name;
		int loopN = 0;
		// Only samples 4 to 7 may repeat; their loop count is randomIntBetween(1, 5) minus 1.
		if (n >= 4 && n <= 7) {
			loopN = RandomUtils.randomIntBetween(1, 5) - 1;
		}
		float pan = RandomUtils.randomFloatBetween(-1, 1);
		float f = (float) Math.random();
		// The fourth power skews volume toward quiet calls within 0.4 to 2.4; for example, f = 0.5
		// gives (0.2 + 0.0625) × 2 = 0.525.
		float volume = (0.2f + 1.0f * f * f * f * f) * 0.5f * 4;
		myPool.startSound(name, volume, pan, loopN);

	}

	public void update() {
		float f = Float.NaN;
		if (!(mySoundContext.isWinterOrNaked())) {
			// Clear weather gives 10 and light rain gives 20, for sparser calls; any other rain or
			// hail leaves the factor NaN.
			if (mySoundContext.rainIntensity != null) {
				if ("light".equals(mySoundContext.rainIntensity)) {
					f = 20;
				}
			}
			else f = 10;

			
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
