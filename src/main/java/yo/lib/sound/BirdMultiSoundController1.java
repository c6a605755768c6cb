/*
 * Drives an ambient bird chorus. update turns the shared context's sun, rain, temperature, wind
 * and season into a delay factor. scheduleSound puts one DelayedAction on the context's timer
 * queue; when it fires, it plays a random call and schedules the next, so the calls form a
 * self-renewing chain. myPendingEvent holds the current link so that update can pull it when the
 * factor changes, and a NaN factor means silence.
 */
package yo.lib.sound;

import app.datetime.DelayedAction;
import app.math.HexUtil;
import app.math.MathUtils;
import app.random.RandomUtils;

public class BirdMultiSoundController1 extends MultiSoundController {
	private static final int[] FREQUENT = new int[] {1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14}; 

	private static final float BIRD_TWEET_VOLUME_FACTOR = 0.2f;

	private DelayedAction myPendingEvent;
	private float myDelayFactor = Float.NaN;
	private static final int TRR_INDEX = 5;
	private static final int CUCKOO_INDEX =15;

	public BirdMultiSoundController1(UniversalSoundContext soundContext) {
		super(soundContext);
	}

	private void scheduleSound() {
		final long delay;
		
		// About 1% of gaps ignore the factor and last up to 20 s. The rest span 0 to 5 s times
		// myDelayFactor, so a factor of 10 gives gaps of up to 50 s.
		if (Math.random() < 0.01f) {
			delay = (long)(20000 * Math.random());
		}
		else
		{
			delay = (long)(5000 * Math.random() * myDelayFactor);
		}

		final int birdIndex;
		// 98% of calls come from FREQUENT, which leaves out 5 and 15. The rest split 70/30, so a
		// cuckoo is about 1.4% of calls and TRR about 0.6%.
		if (Math.random() < 0.98) {
			birdIndex = FREQUENT[RandomUtils.randomIntBetween(0, FREQUENT.length - 1)];
		}
		else
		{
			if (Math.random() < 0.7) {
				birdIndex = CUCKOO_INDEX;
			}
			else {
				birdIndex = TRR_INDEX;
			}
		}
		
		final String name = "multi_tweet-" + HexUtil.padTwoDigits(birdIndex);
		
		final int loopN;
		if (birdIndex != TRR_INDEX) {
			float f = (float)Math.random();
			// A draw below 0.02 takes the long repeat count and a draw below 0.3 the short one;
			// otherwise, and always for TRR, the call plays once.
			if (f < 0.3f) {
				int shortLoopN = RandomUtils.randomIntBetween(2, 5) - 1;
				loopN = f < 0.02f ? RandomUtils.randomIntBetween(5, 8) - 1 : shortLoopN;
			}
			else loopN = 0;
		}
		else loopN = 0;

		DelayedAction r = new DelayedAction(delay) {

			@Override
			public void run(boolean isCancelled) {
				// Cleared before the cancel check so that update finds no pending event once this
				// link has fired or been cancelled.
				myPendingEvent = null;
				if (isCancelled) return;
				startSound(name, loopN);
				scheduleSound();
			}
			
		};
		myPendingEvent = r;
		mySoundContext.timerQueue.add(r);
	}

	private void startSound(String name, int loopN) {
		name = "yolib/" + name;
		float pan = RandomUtils.randomFloatBetween(-1, 1);
		// Volume spans 0.08 to 0.48, that is (0.1 to 0.6) × 0.2 × 4.
		float volume = (float)((0.1f + 0.5f * Math.random()) * BIRD_TWEET_VOLUME_FACTOR * 4);
		myPool.startSound(name, volume, pan, loopN);

	}

	public void update() {
		float f = Float.NaN;
		if (!Double.isNaN(mySoundContext.sunElevation) && mySoundContext.sunElevation > 0) {
			f = 1 * MathUtils.interpolate((float)mySoundContext.sunElevation, 0, 8, 10, 1);
		}
		
		if (mySoundContext.rainIntensity != null) {
			if ("light".equals(mySoundContext.rainIntensity)) {
				f *= 2;
			}
			else f = Float.NaN;
		}
		
		if (mySoundContext.tem < 0) {
			f = Float.NaN;
		}
		
		if (mySoundContext.windSpeed > 12) {
			f = Float.NaN;
		}
		
		if (!Float.isNaN(f)) {
			if (mySoundContext.seasonId == "winter" || mySoundContext.seasonId == "naked") {
				f = Float.NaN;
			}
		}

		// NaN never equals NaN, so a silent state that stays silent falls through, finds nothing
		// to remove and schedules nothing.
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
