/*
 * Models a street cafe: its chairs and tables, whether it is open, and how full it is expected to
 * be. The open flag compares the moment's local hour with openTime and closeTime. It is set once
 * in the constructor and then re-checked on every landscape context change, and onOpenChange is
 * dispatched only when the flag flips. A chair counts as taken when its man field is set, which
 * ManCafeScript keeps set while a man sits there; randomiseChair and findDensity both rest on
 * that. Four static hour-to-density curves give the expected occupancy for workdays, Friday,
 * Saturday and Sunday.
 */
package yo.lib.gl.town.cafe;

import app.datetime.TimeUtils;
import app.config2.FloatRange;
import app.datetime.DateFormatUtils;
import app.device2.Assertions;
import app.landscape4.LandscapeDelta;
import app.log.Log;
import app.moment.MomentModel;
import app.precipitation.Precipitation;
import weather.CurrentWeather;

import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Signal;

import java.util.ArrayList;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.ValueEvent;
import rs.lib.mp.interpolator.Interpolator;
import rs.lib.mp.interpolator.Interpolator2;
import rs.lib.mp.interpolator.InterpolationPoint;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.street.WelriVex;

public class Cafe {
	/**
	 * Dispatched with a null payload whenever myIsOpen flips; ManCafeScript listens to it to
	 * re-check whether its man should leave.
	 */
	public Signal onOpenChange= new Signal();
	/**
	 * Bounds in milliseconds for how long a seated man stays, since ManCafeScript draws its exit
	 * timer from this range; the default means 30 to 60 seconds.
	 */
	public FloatRange stayRange;
	public String name;
	private Room myRoom;
	/**
	 * Hours passed to DateFormatUtils.isHourInRange and copied into the room, openTime as its wake
	 * time and closeTime as its sleep time.
	 */
	public float openTime;
	public float closeTime;
	private boolean myIsOpen;
	private WelriVex myWelriVex;
	private ArrayList<CafeTable> myTables;
	private ArrayList<CafeChairLocation> myChairs;
	private static final Interpolator ourWorkdaysDensityInterpolator;
	private static final Interpolator ourFridayDensityInterpolator;
	private static final Interpolator ourSaturdayDensityInterpolator;
	private static final Interpolator ourSundayDensityInterpolator;
	
	/**
	 * Registered in the constructor and removed in dispose. Room times are pushed only on a day
	 * change, but openness is re-checked on every change so that hour changes are caught.
	 */
	private EventListener<Event> onLandscapeContextChange = new EventListener<Event>() {@Override public void onEvent(Event event) {
		if (((LandscapeDelta)((DeltaEvent) event).delta).dayChanged)	 {
			updateOpenCloseTime();
		}
		boolean isOpen = checkOpen();
		if (myIsOpen != isOpen) {
			myIsOpen = isOpen;
			onOpenChange.dispatch(null);
		}
	}};
	
	public Cafe(WelriVex welriVex) {
		this.stayRange = new FloatRange(30000f, 60000f);
		name = null;
		myRoom = null;
		openTime = 9;
		closeTime = 1;
		myIsOpen = false;
		myTables = new ArrayList<CafeTable>();
		myChairs = new ArrayList<CafeChairLocation>();
		myWelriVex = welriVex;
		myWelriVex.getContext().onChange.add(onLandscapeContextChange);
		// The initial flag is set without dispatching, so a listener added later must call isOpen
		// to learn the starting state.
		myIsOpen = this.checkOpen();
	}
	
	private boolean checkOpen() {
		return DateFormatUtils.isHourInRange(myWelriVex.getContext().getMoment().getLocalRealHour(), openTime, closeTime);
	}
	
	/**
	 * Counts chairs with a seated man, not the busy flag set by ManCafeEntranceScript, so a chair
	 * reserved by a man still walking to it counts as free here.
	 */
	private int findBusyCount() {
		int count = 0;
		int n = myChairs.size();
		for (int i = 0; i < n; i++) {
			CafeChairLocation chair = myChairs.get(i);
			if (chair.man != null) count++;
		}
		return count;
	}
	
	private void updateOpenCloseTime() {
		if (myRoom != null) updateRoomSleepWakeTime();
	}
	
	private void updateRoomSleepWakeTime() {
		myRoom.sleepTime = closeTime;
		myRoom.wakeTime = openTime;
	}
	
	public void addChair(CafeChairLocation chair) {
		myChairs.add(chair);
		myWelriVex.addLocation(chair);
	}
	
	public void addTable(CafeTable table) {
		myTables.add(table);
	}
	
	/**
	 * Tables are looked up by name in the cafe's named child container, or in the street container
	 * when name is null. Every vase is hidden in the winter and naked seasons; otherwise each vase
	 * has a one-in-ten chance of being hidden, so the result varies from call to call.
	 */
	public void attach() {
		DisplayObjectContainer container = myWelriVex.getContainer();
		if (name != null) {
			container = (DisplayObjectContainer) container.getChildByNameOrNull(name);
		}

		String season = myWelriVex.getContext().getMomentDay().getSeasonId();
		boolean showingFurniture = !(Assertions.areEqual(season, "winter") || Assertions.areEqual(season, "naked"));
		int n = myTables.size();
		for (int i = 0; i < n; i++) {
			CafeTable table = myTables.get(i);
			DisplayObjectContainer tableMc = (DisplayObjectContainer) container.getChildByNameOrNull(table.name);
			if (tableMc == null) {
				Log.error("tableMc is null");
			}
			DisplayObject vase = tableMc.getChildByNameOrNull("vase");
			if (!showingFurniture || Math.random() < 0.1) vase.setVisible(false);
		}
	}
	
	/**
	 * Only clears each chair's busy flag; the man field is left as it is.
	 */
	public void detach() {
		int n = myChairs.size();
		for (int i = 0; i < n; i++) {
			CafeChairLocation chair = myChairs.get(i);
			chair.setBusy(false);
		}
	}
	
	/**
	 * After this myWelriVex is null, so methods that read the context must not be called again.
	 */
	public void dispose() {
		myWelriVex.getContext().onChange.remove(onLandscapeContextChange);
		myWelriVex = null;
	}
	
	public float findCurrentExpectedDensity() {
		MomentModel momentModel = myWelriVex.getContext().getMomentModel();
		Interpolator2 densityInterpolator = ourWorkdaysDensityInterpolator;
		// 0 is Sunday, 5 is Friday, 6 is Saturday
		int weekDay = TimeUtils.getDayOfWeek(momentModel.getMoment().getLocalTime()) - 1;
		if (weekDay == 5) densityInterpolator = ourFridayDensityInterpolator;
		else if (weekDay == 6) densityInterpolator = ourSaturdayDensityInterpolator;
		else if (weekDay == 0) densityInterpolator = ourSundayDensityInterpolator;
		// The local hour is looked up on the chosen curve; for example, hour 13 on a workday hits
		// the point with density 0.7.
		float density = (Float) densityInterpolator.get(momentModel.getMoment().getLocalRealHour());
		return density;
	}
	
	public float findDensity() {
		int n = myChairs.size();
		int busyCount = findBusyCount();
		// Fraction of chairs that have a man: 2 seated of 8 chairs gives 0.25.
		return (float) busyCount / n;
	}
	
	public int getChairCount() {
		return myChairs.size();
	}
	
	/**
	 * Returns the chairs at indices 1 and 2, so the cafe needs at least three chairs.
	 */
	public CafeChairLocation[] getChairPair() {
		CafeChairLocation[] chairs = new CafeChairLocation[2];
		chairs[0] = myChairs.get(1);
		chairs[1] = myChairs.get(2);
		return chairs;
	}
	
	public boolean isGoodWeather() {
		CurrentWeather weather = myWelriVex.getContext().getWeather();
		float temp = weather.feelsLike.getValue();
		Precipitation precipitation = weather.sky.precipitation;
		// Bad weather means rain, hail or a feels-like temperature below -5, so -6 is bad while -5
		// with no rain is good.
		return !(precipitation.isRain() || precipitation.isHail() || temp < -5);
	}
	
	public boolean isOpen() {
		return myIsOpen;
	}
	
	/**
	 * With oFree false any chair may be returned, seated or not. Otherwise a random rank among
	 * chairs without a man is picked and the loop walks to it; null means every chair is taken.
	 */
	public CafeChairLocation randomiseChair(boolean oFree) {
		if (!oFree) {
			int n = myChairs.size();
			return myChairs.get((int)(n * Math.random()));
		}
		int busyCount = findBusyCount();
		int freeCount = myChairs.size() - busyCount;
		int n = myChairs.size();
		if (freeCount == 0) return null;
		int chairIndex = (int)(freeCount * Math.random());
		for (int i = 0; i < n; i++) {
			CafeChairLocation chair = myChairs.get(i);
			if (chair.man != null) continue;
			// The post-decrement returns the chair whose rank matches: with chairIndex 1, the
			// first free chair drops it to 0 and the second free chair is returned.
			if (!(chairIndex-- != 0)) return chair;
		}
		Log.error("randomiseChair(), unexpected code reach");
		return null;
	}
	
	/**
	 * Setting the same room again does nothing; a new room gets its sleep time at closeTime and
	 * its wake time at openTime at once.
	 */
	public void setRoom(Room room) {
		if (myRoom == room) return;
		myRoom = room;
		updateRoomSleepWakeTime();
	}
	
	static {
		// Each point maps a local hour to the expected share of chairs in use;
		// findCurrentExpectedDensity picks one curve per weekday.
		ourWorkdaysDensityInterpolator = new Interpolator(
			new InterpolationPoint[] {
			new InterpolationPoint(0, Float.valueOf(0f)),
			new InterpolationPoint(7, Float.valueOf(0f)),
			new InterpolationPoint(8, Float.valueOf(0.2f)),
			new InterpolationPoint(12, Float.valueOf(0.2f)),
			new InterpolationPoint(13, Float.valueOf(0.7f)),
			new InterpolationPoint(15, Float.valueOf(0.7f)),
			new InterpolationPoint(16, Float.valueOf(0.2f)),
			new InterpolationPoint(18, Float.valueOf(0.5f)),
			new InterpolationPoint(20, Float.valueOf(0.7f)),
			new InterpolationPoint(23, Float.valueOf(0.2f)) });
		ourFridayDensityInterpolator = new Interpolator(new InterpolationPoint[]{
					new InterpolationPoint(2, Float.valueOf(0f)),
					new InterpolationPoint(8, Float.valueOf(0.2f)),
					new InterpolationPoint(12, Float.valueOf(0.2f)),
					new InterpolationPoint(13, Float.valueOf(0.7f)),
					new InterpolationPoint(15, Float.valueOf(0.7f)),
					new InterpolationPoint(16, Float.valueOf(0.2f)),
					new InterpolationPoint(17, Float.valueOf(0.2f)),
					new InterpolationPoint(18, Float.valueOf(0.7f)),
					new InterpolationPoint(20, Float.valueOf(1f)),
					new InterpolationPoint(22, Float.valueOf(1f)),
					new InterpolationPoint(23, Float.valueOf(0.5f)) });
		ourSaturdayDensityInterpolator = new Interpolator(new InterpolationPoint[]{
					new InterpolationPoint(2, Float.valueOf(0f)),
					new InterpolationPoint(7, Float.valueOf(0f)),
					new InterpolationPoint(8, Float.valueOf(0.2f)),
					new InterpolationPoint(12, Float.valueOf(0.5f)),
					new InterpolationPoint(18, Float.valueOf(0.7f)),
					new InterpolationPoint(20, Float.valueOf(1f)),
					new InterpolationPoint(22, Float.valueOf(1f)),
					new InterpolationPoint(23, Float.valueOf(0.5f)) });
		ourSundayDensityInterpolator = new Interpolator(new InterpolationPoint[]{
					new InterpolationPoint(0, Float.valueOf(0f)),
					new InterpolationPoint(7, Float.valueOf(0f)),
					new InterpolationPoint(8, Float.valueOf(0.2f)),
					new InterpolationPoint(12, Float.valueOf(0.5f)),
					new InterpolationPoint(18, Float.valueOf(0.5f)),
					new InterpolationPoint(20, Float.valueOf(0.2f)) });
	}
}
