/*
 * Plays a random dog bark from ten samples at gaps of up to a minute. Once started, each
 * DelayedAction on the shared timer queue plays its bark and schedules the next, so the barking
 * never stops.
 */
package yo.lib.sound;

import app.datetime.DelayedAction;
import app.math.HexUtil;
import app.random.RandomUtils;

public class DogMultiSoundController extends MultiSoundController {

	private DelayedAction myPendingEvent;

	public DogMultiSoundController(UniversalSoundContext soundContext) {
		super(soundContext);
	}

	private void scheduleSound() {
		final long delay = (long)(60000 * Math.random());
		final String name = "dog-" + HexUtil.padTwoDigits(RandomUtils.randomIntBetween(1, 10));
		myPendingEvent = new DelayedAction(delay) {

			@Override
			public void run(boolean isCancelled) {
				myPendingEvent = null;
				if (isCancelled) return;
				startSound(name);
				scheduleSound();
			}
			
		};
		mySoundContext.timerQueue.add(myPendingEvent);
	}

	private void startSound(String name) {
		name = "yolib/" + name;
		float pan = RandomUtils.randomFloatBetween(-1, 1);
		// Volume spans 0.04 to 0.12, that is (0.1 to 0.3) × 0.1 × 4.
		float volume = (float)((0.1f + 0.2f * Math.random()) * 0.1f * 4);
		myPool.startSound(name, volume, pan, 0);

	}

	public void update() {
		// A pending event means the chain is already running, so only the first call starts it.
		if (myPendingEvent != null) return;
		scheduleSound();
	}

}
