/*
 * Keeps a fleet of yachts on the sea, with the number and activity derived from weather and
 * sunrise/sunset. A sleep schedule built from the day's sun times switches between wake and sleep.
 * Any change in the target count or in wake state clears all yachts and repopulates. A periodic
 * timer adds yachts one at a time until the target is reached. Each spawn reschedules the timer,
 * with an interval that shrinks with stronger wind and a larger target. doAttach relies on
 * daySchedule created in doStart. Yachts that finish a crossing call replaceYacht, which refills
 * only up to the target.
 */
package torrivo;

import app.datetime.PeriodicTimer;
import app.datetime.ScheduleEntry;
import app.datetime.SleepSchedule;
import app.datetime.TimeUtils;
import app.device2.Assertions;
import app.landscape4.LandscapeDelta;
import app.math.MathUtils;

import astro.RiseSetTimes;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import weather.CurrentWeather;

import java.util.ArrayList;

import yo.lib.mp.gl.landscape.core.LandscapePart;

public class YachtSpawner extends LandscapePart {
	/**
	 * Each tick adds at most one yacht and then recomputes the delay, which may stop the timer
	 * once the target is reached.
	 */
	private EventListener spawnListener = (EventListener<Event>)(event) -> {
		Yacht yacht = spawnYacht();
		if (yacht != null) yacht.restart();
		updateNextSpawn();
	};

	private EventListener updateListener = (EventListener<Event>)(event) -> update();

	private boolean active = false;
	private int yachtCount = 0;
	private PeriodicTimer spawnTimer = new PeriodicTimer(1000, 1);
	private SleepSchedule daySchedule;

	

	private Yacht spawnYacht () {
		return spawnYachtAt(-1);
	}

	/**
	 * -1 picks a random channel. Adding attaches the yacht and builds its dob, so a null dob right
	 * after add means the texture was missing.
	 */
	private Yacht spawnYachtAt (int index) {
		int i = index == -1 ? randomYachtType() : index;
		Yacht yacht = new Yacht(i);
		add(yacht);
		if (yacht.dob == null) {
			remove(yacht);
			yacht = null;
		}
		return yacht;
	}

	/**
	 * Unknown temperature counts as 10. Freezing temperatures or any precipitation give zero
	 * yachts. Otherwise the count rises with temperature, bounded by the 1 and 30 inputs and 1 and
	 * 7 outputs.
	 */
	private int computeYachtCount () {
		CurrentWeather weather = context.getWeather();
		float t = weather.temperature.getValue();
		if (Float.isNaN(t)) t = 10;
		if (t <= 0) return  0;
		int c = Math.round(MathUtils.interpolate(t, 1, 30, 1, 7));
		if (weather.sky.precipitation.isPrecipitating()) c = 0;
		return c;
	}

	private boolean isWakeActive () {
		String schedule = daySchedule.getState();
		return Assertions.equal(schedule, "wake") && yachtCount != 0;
	}

	/**
	 * Math.random is uniform in [0, 1), so the channels are chosen as 2 about 20%, 1 about 40% and
	 * 0 about 40% of the time.
	 */
	private int randomYachtType () {
		float v = (float)Math.random();
		if (v < 0.2f) return 2;
		if (v < 0.6f) return 1;
		return 0;
	}

	private void updateSchedule () {
		RiseSetTimes r = context.getMomentDay().getSunRiseSet();
		long rise = r.getRiseTime();
		long set = r.getSetTime();
		ArrayList<ScheduleEntry> points = new ArrayList<ScheduleEntry>();
		// When rise or set is 0 the schedule gets no entries. Otherwise it sleeps from the hour
		// after sunset and wakes at the sunrise hour.
		if (rise != 0 && set != 0) {
			points.add(new ScheduleEntry(TimeUtils.getHourOfDay(set) + 1, "sleep"));
			points.add(new ScheduleEntry(TimeUtils.getHourOfDay(rise), "wake"));
		}
		daySchedule.setEntries(points);
	}

	private void populate () {
		int count = yachtCount;
		// Uses startSailing(true) so the initial fleet is spread along the channels instead of all
		// entering from an edge.
		for (int i = 0; i < count; i++) {
			Yacht yacht = spawnYacht();
			if (yacht != null) yacht.startSailing(true);
		}
	}

	private void update () {
		boolean needReset = false;
		int count = computeYachtCount();
		if (yachtCount != count) {
			yachtCount = count;
			needReset = true;
		}
	
		// Read after the count, which it depends on.
		boolean active = isWakeActive();
		if (this.active != active) {
			this.active = active;
			needReset = true;
		}

		// A reset always rebuilds from empty, so a lowered target takes effect at once and is not
		// left to expire yacht by yacht.
		if (needReset) {
			removeAll();
			if (this.active) populate();

			updateNextSpawn();
		}
	}

	/**
	 * The timer is stopped first, so an old delay never survives. It runs again only while
	 * playing, awake and below the target count.
	 */
	private void updateNextSpawn () {
		boolean started = isPlay() && active && yachtCount > children.size();
		spawnTimer.stop();
		if (!started) return;

		float scale = getVectorScale();
		// The spawn interval gets shorter with stronger wind and more yachts
		float windSpeed = Math.abs(getWindSpeedFactor() * scale);
		// The factor is signed by wind direction, hence abs. With factor 0.8, scale 1 and 4 yachts
		// the delay is 1 / 0.8 × 50 × 1000 / 4 = 15625 ms.
		long period = (long)(1f / windSpeed * 50f * 1000f / yachtCount);
		spawnTimer.setDelay(period);
		spawnTimer.reset();
		spawnTimer.start();
	}

	@Override
	protected void doAttach () {
		updateSchedule();
		yachtCount = computeYachtCount();
		active = isWakeActive();
		if (active) populate();
		daySchedule.onChange.add(updateListener);
		spawnTimer.onTick.add(spawnListener);
		updateNextSpawn();
	}

	@Override
	protected void doDetach () {
		removeAll();
		daySchedule.onChange.remove(updateListener);
		spawnTimer.onTick.remove(spawnListener);
		spawnTimer.stop();
	}

	@Override
	protected void doDispose () {
		if (daySchedule != null) daySchedule.dispose();
	}

	@Override
	protected void doLandscapeContextChange (LandscapeDelta ldelta) {
		if (!ldelta.all && !ldelta.dayChanged) return;
		updateSchedule();
		update();
	}

	@Override
	protected void doPlay (boolean value) {
		updateNextSpawn();
	}

	@Override
	protected boolean doSpecialEvent (String eventName) {
		// Debug hook: the "q" event adds one yacht regardless of the target count and reports the
		// event as handled.
		if (Assertions.equal(eventName, "q")) {
			Yacht yacht = spawnYachtAt(-1);
			if (yacht != null) yacht.restart();
			return true;
		}
		return false;
	}

	@Override
	protected void doStart () {
		daySchedule = new SleepSchedule(context.getMoment());
	}

	// Keeps the wind speed at least 4 in magnitude, so yachts never stand still
	float getWindSpeedFactor () {
		float windSpeed = context.getWindSpeed();
		if (Math.abs(windSpeed) < 4) {
			if (windSpeed > 0) windSpeed = 4;
			else windSpeed = -4;
		}
		return windSpeed * Math.abs(windSpeed) * 0.05f;
	}

	public SeaLandscapePart getLandscape2 () {
		return (SeaLandscapePart)parent;
	}

	/**
	 * The finished yacht is always disposed. A new one is added only while below the target, so a
	 * lowered count shrinks the fleet here as well.
	 */
	void replaceYacht (Yacht yacht) {
		yacht.dispose();
		if (yachtCount > children.size()) {
			Yacht newYacht = spawnYacht();
			if (newYacht != null) newYacht.restart();
		}
	}

}
