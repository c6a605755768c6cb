/*
 * Decides how many of a building's windows are lit from local time, civil-twilight times and
 * typical waking or business hours, and rotates which rooms are lit. Each moment change,
 * live-timer tick and setLocationInfo call runs reflectMoment. That refreshes twilight times on a
 * new day, sets roomLitCount on the window sheet and reschedules the switch timer. When the switch
 * timer fires it shifts roomIndexOffset by one and reschedules itself. setMoment has to come
 * before setLocationInfo, because once a location is set reflectMoment reads the moment.
 */
package yo.lib.gl.effects.building.lights;

import app.datetime.PeriodicTimer;
import app.datetime.TimeUtils;
import app.device2.Assertions;
import app.location.LocationInfo;

import app.config2.Log2;

import astro.RiseSetTimes;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.time.Moment;

public class BuildingLights extends DisplayObjectContainer {
	private static final boolean DEBUG_ON = false;
	public static final int TYPE_BUSINESS = 2;
	public static final int TYPE_DWELLING = 1;
	private LocationInfo myLocationInfo;
	public BuildingWindowSheet windowSheet;
	private PeriodicTimer myTimer;
	private PeriodicTimer myLiveTimer;
	public int type = 1;
	protected Moment myMoment;
	private float myDay = Float.NaN;
	private boolean myIsPlay = false;
	/**
	 * NaN means no override, so the getters fall back to defaults chosen by type and day.
	 */
	public float myTimeAverageSleep = Float.NaN;
	public float myTimeAverageWake = Float.NaN;
	protected float mySleepWakeRadius = 2.0F;
	protected float myLightSwitchPercent = 0.1F;
	protected float myOffP = 0.2F;
	protected float myVacantP = 0.0F;
	protected long myDate = 0L;
	protected RiseSetTimes myCivilianRiseSet;

	protected static final float DWELLING_VACANT_PERCENT = 0.2F;
	protected static final float OFF_BUSINESS_WEEKEND_P = 0.9F;
	protected static final float OFF_BUSINESS_WORKDAY_P = 0.0F;
	protected static final float OFF_DWELLING_P = 0.2F;
	protected static final float SLEEP_WAKE_RADIUS = 2.0F;
	protected static final float TIME_AVERAGE_SLEEP = 22.5F;
	protected static final float TIME_AVERAGE_WAKE = 8.0F;
	protected static final float TIME_BUSINESS_AVERAGE_END = 18.0F;
	protected static final float TIME_BUSINESS_AVERAGE_START = 9.0F;
	private EventListener<Event> onStaticRenderTick = event -> updateRooms();
	private EventListener<Event> onMomentChange = event -> onMomentChange();
	/**
	 * Recomputes rooms only for a live moment, but always advances the room offset and schedules
	 * the next fire.
	 */
	private EventListener<Event> tickUpdate = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			if (myMoment == null) return;
			if (myMoment.isLive()) updateRooms();
			switchLights(1);
			scheduleTick();
		}
	};

	private EventListener<Event> tickLive = event -> reflectMoment();

	/**
	 * scheduleTick replaces the switch timer's 1 s delay; the live timer re-reads the moment every
	 * 60 s, and setPlay toggles both.
	 */
	public BuildingLights(int windowCount) {
		this.windowSheet = new BuildingWindowSheet(windowCount);
		addChild(this.windowSheet);
		this.myTimer = new PeriodicTimer(1000L, 1);
		this.myTimer.onTick.addListener(this.tickUpdate);
		this.myLiveTimer = new PeriodicTimer(60000L, 1);
		this.myLiveTimer.onTick.addListener(this.tickLive);
	}

	// Share of lit windows at the given hour, ramping up and down over the radius around start and end
	private float computeLightPercent(float hour, float start, float end, float radius) {
		// Widening by radius and then ramping over twice the radius centres each ramp on the
		// original time. Example: start 9, end 18, radius 2 give a 7 to 20 window; hour 12 yields
		// 1 and hour 19 yields (20 - 19) / 4 = 0.25.
		start -= radius;
		end += radius;
		if (start < 0.0F) {
			start += 24.0F;
		}
		// A window crossing midnight, such as sunset 20 to sunrise 6 with radius 1.83, becomes
		// 18.17 to 31.83, and the next step shifts hour 2 to 26.
		if (end < start) {
			end += 24.0F;
		}
		if (hour < start) {
			hour += 24.0F;
		}
		float f1;
		if ((hour <= start) || (hour >= end)) {
			f1 = 0.0F;
		} else {
			float f2 = end - hour;
			radius *= 2.0F;
			if (f2 < radius) {
				f1 = 1.0F * f2 / radius;
			} else {
				f2 = hour - start;
				if (f2 < radius) {
					f1 = 1.0F * f2 / radius;
				} else {
					f1 = 1.0F;
				}
			}
		}
		return f1;
	}

	private boolean isWeekendTomorrow() {
		return (myDay == 6) || (myDay == 7);
	}

	private void onMomentChange() {
		reflectMoment();
	}

	private void reflectMoment() {
		if (myLocationInfo == null) return;
		long date = myMoment.getCurrentLocalTime();
		if (date == 0 ) {
			Log2.warning("date is null");
			return;
		}


		// Twilight times and weekday are recomputed here only when the day index changes.
		if (TimeUtils.getDayIndex(myDate) != TimeUtils.getDayIndex(date)) {
			myDate = date;
			myDay = TimeUtils.getDayOfWeek(date);

			updateCivilianRiseSet();
		}
		updateRooms();
		scheduleTick();
	}


	private void scheduleTick() {
		if (this.windowSheet == null) return;
		int windowLitCount = windowSheet.roomLitCount;
		long delay = 0;
		// The delay is random below 600000 ms divided by the lit count, so with 10 lit rooms it
		// stays under 60 s; with none lit, or a zero draw, it is 300000 ms.
		if (windowLitCount != 0) delay = (long) (Math.random() * (long) ((float) 600000L / windowLitCount));
		if (delay == 0) delay = 300000L;
		this.myTimer.setDelay(delay);
		this.myTimer.reset();
		this.myTimer.start();
	}


	private void switchLights(int delta) {
		if (this.windowSheet == null) return;
		this.windowSheet.roomIndexOffset += delta;
	}

	private void updateCivilianRiseSet() {
		if (this.myLocationInfo == null) return;
		this.myCivilianRiseSet = new RiseSetTimes(myLocationInfo.getGeoInfo(), myDate, myLocationInfo.getTimeOffsetHours(), "civilianTwilight");
	}

	private void updateRooms() {
		if (this.windowSheet == null) {
			return;
		}
		// Needs twilight times, which setLocationInfo computes once a moment is set.
		if (this.myCivilianRiseSet == null) {
			throw new RuntimeException("myCivilianRiseSet is null, locationInfo=" + myLocationInfo.toString() + ", myDate=" + myDate);
		}
		float hour = getRealHour();
		float r = getRiseSetRadius();
		// f1 is the darkness share from sunset to sunrise and f2 the occupancy share, at least 0.1
		// and capped at 0.4 for dwellings. Example: 100 dwelling windows in full darkness at 23:00
		// give f2 = (24.5 - 23) / 4 = 0.375, so 38 are lit.
		float f1 = computeLightPercent(hour, (float)this.myCivilianRiseSet.getSetTime(), (float)this.myCivilianRiseSet.getRiseTime(), r);
		float f2 = Math.max(0.1F, computeLightPercent(hour, getTimeAverageWake(), getTimeAverageSleep(), 2.0F));
		if (this.type == 1) f2 = Math.min(f2, 0.4F);
		int i = Math.round(this.windowSheet.getWindowCount() * (f1 * f2));
		this.windowSheet.roomLitCount = i;
	}

	private void validateTimer() {
		this.myTimer.setActive(this.myIsPlay);
		this.myLiveTimer.setActive(this.myIsPlay);
	}

	@Override
	protected void doBeforeChildrenDispose() {
		// Nulling the sheet makes the timer and render handlers return early after disposal.
		if (this.windowSheet != null) {
			this.windowSheet.dispose();
			this.windowSheet = null;
		}
	}

	@Override
	protected void doDispose() {
		if (this.myMoment != null) {
			this.myMoment.onChange.removeListener(this.onMomentChange);
			this.myMoment = null;
		}

		this.myTimer.dispose();
		this.myTimer.onTick.removeListener(this.tickUpdate);
		this.myTimer = null;
		this.myLiveTimer.dispose();
		this.myLiveTimer.onTick.removeListener(this.tickLive);
		this.myLiveTimer = null;
	}

	@Override
	protected void doStageAdded() {
		getStage().getRenderer().getStaticRenderEvent().addListener(this.onStaticRenderTick);
	}

	@Override
	protected void doStageRemoved() {
		getStage().getRenderer().getStaticRenderEvent().removeListener(this.onStaticRenderTick);
	}

	public boolean getPlay() {
		return this.myIsPlay;
	}

	protected float getRealHour() {
		return TimeUtils.getHours(myMoment.getCurrentLocalTime());
	}

	protected float getRiseSetRadius() {
		return 1.8333333F;
	}

	protected float getTimeAverageSleep() {
		if (!Float.isNaN(this.myTimeAverageSleep)) {
			return this.myTimeAverageSleep;
		}
		// Dwellings default to 22.5; business buildings to 18, or 17 when myDay is 1.
		float f = 22.5F;
		isWeekendTomorrow();
		if (this.type == 2) {
			f = 18.0F;
			if (this.myDay == 1.0F) {
				f = 17.0F;
			}
		}
		return f;
	}

	protected float getTimeAverageWake() {
		if (!Float.isNaN(this.myTimeAverageWake)) {
			return this.myTimeAverageWake;
		}
		// Dwellings default to 8; business buildings to 9, or 11 when myDay is 1.
		float f = 8.0F;
		isWeekendTomorrow();
		if (this.type == 2) {
			f = 9.0F;
			if (this.myDay == 1.0F) {
				f = 11.0F;
			}
		}
		return f;
	}

	protected boolean isWeekend() {
		return (this.myDay == 7.0F) || (this.myDay == 1.0F);
	}

	public void setLocationInfo(LocationInfo locationInfo) {
		// Once a location is set, one with a different id is ignored, while one with the same id
		// replaces it.
		if ((this.myLocationInfo != null) && (!Assertions.areEqual(this.myLocationInfo.getId(), locationInfo.getId()))) return;
		this.myLocationInfo = locationInfo;
		reflectMoment();
		updateCivilianRiseSet();
		updateRooms();
	}

	public void setMoment(Moment moment) {
		// Moves the change listener to the new moment and reflects it at once.
		if (this.myMoment == moment) return;
		if (this.myMoment != null) this.myMoment.onChange.removeListener(this.onMomentChange);
		this.myMoment = moment;
		moment.onChange.addListener(this.onMomentChange);
		onMomentChange();
	}

	public void setPlay(boolean value) {
		if (this.myIsPlay == value) return;
		this.myIsPlay = value;
		validateTimer();
	}

	public void updateAirColorTransform(float[] ctv) {
		if (this.windowSheet == null) return;
		this.windowSheet.updateAirColorTransform(ctv);
	}
}
