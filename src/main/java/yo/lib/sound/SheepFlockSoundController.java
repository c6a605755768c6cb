/*
 * Plays a goat bleat at random gaps of up to two minutes during daylight. update starts the
 * DelayedAction chain when the sun reaches the horizon and cancels it when the sun sets.
 */
package yo.lib.sound;

import app.datetime.DelayedAction;

public class SheepFlockSoundController extends MultiSoundController {

	public float volumeFactor = 1.0f;
	public float pan = 0;
	private DelayedAction myPendingEvent;
	private boolean myIsRunning = false;

	public SheepFlockSoundController(UniversalSoundContext soundContext) {
		super(soundContext);
	}

	private void scheduleSound() {
		final long delay;
		delay = (long)(120000 * Math.random());
		DelayedAction r = new DelayedAction(delay) {

			@Override
			public void run(boolean isCancelled) {
				myPendingEvent = null;
				if (isCancelled) return;
				startSound("goat");
				scheduleSound();
			}
			
		};
		myPendingEvent = r;
		mySoundContext.timerQueue.add(r);
	}

	private void startSound(String name) {
		// volumeFactor and pan are read at play time, so changes apply from the next bleat; the
		// base volume spans 0.05 to 0.1.
		myPool.startSound("yolib/" + name, (float)((0.05f + 0.05f * Math.random()) * volumeFactor), pan, 0);
	}

	public void update() {
		// A NaN elevation compares false, so it counts as night.
		boolean isRunning = mySoundContext.sunElevation >= 0;
		if (myIsRunning == isRunning) return;
		if (myPendingEvent != null) {
			mySoundContext.timerQueue.remove(myPendingEvent);
		}
		myIsRunning = isRunning;
		if (!myIsRunning) {
			return;
		}

		scheduleSound();

	}

}
