/*
 * Plays occasional horse or cow sounds on its own timer queue and SoundManager, built from a
 * SoundEngine instead of the shared context, so the owner calls start, setPlay and dispose itself.
 * start sets a 150 s base delay and begins a chain in which each DelayedAction plays a sound and
 * schedules the next. myPendingEvent tracks the current link.
 */
package yo.lib.sound;

import app.datetime.DelayedAction;
import app.datetime.SoundTimerQueue;
import app.random.RandomUtils;

import app.config2.Log2;

import rs.lib.sound.PanProvider;

import sound.SoundEngine;
import sound.SoundManager;

public class HorseSoundController {

	public static final String NEIGH_LONG = "horse_neigh_long";
	public static final String[] SNORT = new String[] {"horse_snort-01", "horse_snort-02", "horse_snort-03"};
	public static final String[] NEIGH = new String[] {"horse_neigh-01", "horse_neigh-02"};
	public static final String[] MOO = new String[] {"moo-01", "moo-02", "moo-03", "moo-04"};
	public static final String[] SHEEP = new String[] {"sheep1"};

	public PanProvider providePan = null;

	private SoundManager myPool;
	private SoundTimerQueue myTimerQueue;
	private float mySoundDelay;
	// 0 - horse, 1 - cow
	private int myRole = 0;
	private DelayedAction myPendingEvent;

	public HorseSoundController(SoundEngine soundEngine, int role) {
		myRole = role;
		myTimerQueue = new SoundTimerQueue();
		myPool = new SoundManager(soundEngine);
	}

	private void scheduleSound() {
		// Gaps are uniform over 0 to 300 s and average the 150 s base.
		long delay = (long)(2 * mySoundDelay * Math.random());
		
		String name = null;
		if (myRole == 0) {
			// For a horse, a draw below 0.05 gives the long neigh (5%), below 0.2 a short neigh
			// (15%) and otherwise a snort (80%).
			float f = (float)Math.random();
			if (f < 0.05) {
				name = NEIGH_LONG;
			}
			else if (f < 0.2) {
				name = RandomUtils.randomElement(NEIGH);
			}
			else name = RandomUtils.randomElement(SNORT);
		}
		else
		if (myRole == 1) {
			name = RandomUtils.randomElement(MOO);
		}

		// Removes any earlier link so that only one chain runs at a time.
		if (myPendingEvent != null) {
			myTimerQueue.remove(myPendingEvent);
		}
		
		final String name2 = name;
		myPendingEvent = new DelayedAction(delay) {

			@Override
			public void run(boolean isCancelled) {
				myPendingEvent = null;
				if (isCancelled) return;
				startSound(name2);
				scheduleSound();
			}
			
		};
		myTimerQueue.add(myPendingEvent);
	}

	public void dispose () {
		// dispose nulls myPool, which marks the controller as disposed, so a second call only
		// logs.
		if (myPool == null) {
			Log2.log("HorseSoundController disposed for the second time");
			return;
		}
		
		myTimerQueue.dispose();
		myPool.stop();
		
		myPool = null;
	}

	public void setPlay (boolean isPlay) {
		myTimerQueue.setPlay(isPlay);
		myPool.setLooping(isPlay);

	}

	public void start () {
		long delay = 150 * 1000;
		mySoundDelay = delay;
		if (Float.isNaN(mySoundDelay)) return;
		scheduleSound();
	}

	public void startSound(String name) {
		name = "yolib/" + name;
		// The sound is centred unless a PanProvider supplies the pan, and volume is fixed at 0.2.
		float pan = 0;
		if (providePan != null) {
			pan = providePan.run();
		}

		myPool.startSound(name, 0.2f, pan, 0);
	}

}
