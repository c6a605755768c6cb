package yo.lib.sound.town;

import rs.lib.script.Script;

/**
 * Strikes the hour on the town clock: the melody first, if one is set, then strikeCount strokes
 * of the bell, one every STRIKE_INTERVAL_MS. Time runs on the clock controller's ticker, so a
 * paused landscape pauses the chimes.
 */
public class ChimesScript extends Script {
	private static final long STRIKE_INTERVAL_MS = 1500;

	private final TownClockSoundController myController;
	public int strikeCount;
	public String melodyName;
	public long melodyMs;

	private long myElapsedMs;
	private long myNextStrikeMs;
	private int myStrikesDone;

	public ChimesScript(TownClockSoundController controller) {
		myController = controller;
		strikeCount = 0;
		melodyName = null;
		melodyMs = 0;
	}

	@Override
	protected void doStart() {
		setTicker(myController.getTicker());
		myElapsedMs = 0;
		myStrikesDone = 0;
		myNextStrikeMs = 0;
		if (melodyName != null) {
			myController.startSound(melodyName);
			myNextStrikeMs = melodyMs;
		}
		if (strikeCount <= 0) {
			finish();
		}
	}

	@Override
	protected void doTick(long deltaMs) {
		myElapsedMs += deltaMs;
		while (isRunning && myElapsedMs >= myNextStrikeMs) {
			myController.startSound("chimes_hour");
			myStrikesDone++;
			myNextStrikeMs += STRIKE_INTERVAL_MS;
			if (myStrikesDone >= strikeCount) {
				finish();
			}
		}
	}

	@Override
	protected void doFinish() {
		setTicker(null);
	}
}
