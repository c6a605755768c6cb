/*
 * Strikes clock chimes in live time. A one-second PeriodicTimer runs only while the moment is live
 * and playback is on, and each tick compares the current local minute count with the last one.
 * When exactly one minute has passed, a full hour starts a ChimesScript with a strike count,
 * adding a melody at 12 and 20. Minute 30 plays the half-hour chime, and minutes 15 and 45 play
 * the quarter chime. Sounds go through a private SoundManager pool, and moment changes and setPlay
 * both re-check live mode.
 */
package yo.lib.sound.town;

import app.assets.AssetManager2;

import app.datetime.LocationRecord;
import app.datetime.PeriodicTimer;
import app.datetime.TimeUtils;

import app.landscape4.LandscapeContext;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.Moment;

import sound.SoundManager;

public class TownClockSoundController {
	/**
	 * -1 marks that no minute has been seen yet, so the first reading only sets the baseline.
	 */
	private long myLastMinuteCount;
	private Moment myMoment;
	private boolean myIsPlay;
	private LocationRecord myTicker;
	private PeriodicTimer myLiveTimer;
	public float volumeFactor;
	private SoundManager myPool;
	private ChimesScript myChimesScript;

	public TownClockSoundController(AssetManager2 assets, LandscapeContext landscapeContext) {
		volumeFactor = 1f;
		myLastMinuteCount = -1;
		myIsPlay = false;
		myMoment = landscapeContext.getMoment();
		myTicker = landscapeContext.sun;
		myMoment.onChange.add(onMomentChange);

		myLiveTimer = new PeriodicTimer(1000);
		myPool = new SoundManager(assets);

		// myIsPlay is still false here, so the timer stays off until setPlay(true).
		validateLiveMode();
	}

	public void dispose () {
		if(myChimesScript != null) {
			myChimesScript.cancel();
			myChimesScript = null;
		}

		myPool.stop();
		myPool = null;

		// liveTick is attached only while the timer runs, so it only needs detaching in that case.
		if(myLiveTimer.isRunning()) {
			myLiveTimer.onTick.remove(liveTick);
			myLiveTimer.setRunning(false);
		}
		myLiveTimer = null;

		myMoment.onChange.remove(onMomentChange);
		myMoment = null;
	}

	private EventListener<Event> onMomentChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			validateLiveMode();
		}
	};

	public LocationRecord getTicker () {
		return myTicker;
	}

	public void playCuckoo () {
		startSound("cuckoo_chime_1");
	}

	public void playHour (int hours) {
		// Cancelling the running script keeps strikes from two hours from overlapping.
		if(myChimesScript != null) {
			myChimesScript.cancel();
		}

		myChimesScript = new ChimesScript(this);

		// For example, 13 gives 1 strike, and both 0 and 12 give 12 strikes.
		int strikeCount = hours % 12;
		if(strikeCount == 0) strikeCount = 12;
		myChimesScript.strikeCount = strikeCount;
		myChimesScript.melodyName = null;
		if(hours == 12 || hours == 20) {
			myChimesScript.melodyName = "chimes_melody";
			myChimesScript.melodyMs = 2000;
		}
		myChimesScript.start();
		
		// The new script receives the current play state, so it stays silent while playback is
		// off.
		myChimesScript.setPlay(myIsPlay);
	}

	private void playHalfHour() {
		startSound("chimes_half_hour");
	}

	private void playQuaterHour() {
		startSound("chimes_quarter_hour");
	}

	private EventListener<Event> liveTick = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			reflectLiveTime();
		}
	};

	private void reflectLiveTime () {
		long ms = myMoment.getCurrentLocalTime();
		long minuteCount = TimeUtils.msToMinutes(ms);

		// Ticks come every second, so most ticks fall in an already handled minute and stop here.
		if(myLastMinuteCount == minuteCount) return;

		// A gap other than one minute, such as the first reading or a time jump, only resyncs the
		// count, so missed chimes are not caught up.
		if(myLastMinuteCount != -1 && minuteCount - myLastMinuteCount == 1) {
			int minute = (int)(minuteCount % 60);
			// For example, a minuteCount of 1500 gives 1500 / 60 = 25.0, and 25.0 % 24 = 1, with
			// minute 1500 % 60 = 0, so the clock strikes hour 1.
			int hour = (int)(((float)minuteCount / 60) % 24);
			if(minute % 60 == 0) {
				playHour(hour);
			} else if (minute == 30) {
				playHalfHour();
			} else if(minute == 15 || minute == 45) {
				playQuaterHour();
			}
		}

		myLastMinuteCount = minuteCount;
	}

	private void validateLiveMode () {
		boolean liveMode = myMoment.isLive() && myIsPlay;
		// When the timer already matches the wanted mode nothing happens, which also keeps
		// liveTick from being added twice.
		if(myLiveTimer.isRunning() == liveMode) return;
		
		myLiveTimer.setRunning(liveMode);

		if(liveMode) {
			myLiveTimer.onTick.add(liveTick);
			// An immediate reading sets the minute baseline, so the first tick does not compare
			// against a stale count.
			reflectLiveTime();
		} else {
			myLiveTimer.onTick.remove(liveTick);
		}
	}

	public void setPlay (boolean value) {
		if(myIsPlay == value) return;
		myIsPlay = value;

		validateLiveMode();

		// The looping flag of the private pool follows the play state, alongside the live timer.
		myPool.setLooping(value);

		if(myChimesScript != null) {
			myChimesScript.setPlay(myIsPlay);
		}
	}

	public void startSound (String name) {
		startSound(name, 1);
	}

	public void startSound (String name, float volume) {
		// For example, volume 1 with the default factor of 1 plays at 0.5.
		volume *= 0.5f * volumeFactor;
		String url = "yolib/" + name;
		myPool.startSound(url, volume, 0, 0);
	}

}
