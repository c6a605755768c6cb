/*
 * A landscape part that owns one House and keeps its lights in step with the landscape context.
 * doInit builds the house and lets subclasses add rooms through doAddRooms. doAttach binds the
 * house to the part's container and runs a full update. Later context changes refresh the per-day
 * random room settings, the local hour and the colour transforms, either all in that order or only
 * the pieces that are flagged. Subclasses hook in through doUpdateLight, doRandomiseWakeSleep and
 * updateNeonLight.
 */
package yo.lib.gl.town.house;

import app.config2.FloatRange;

import app.datetime.TimeUtils;

import app.location.PendingUpdates;

import app.moment.DeltaFlags;

import app.landscape4.LandscapeDelta;

import app.random.RandomUtils;

import app.config2.Log2;

import java.util.ArrayList;

import astro.RiseSetTimes;

import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

import yo.lib.mp.gl.landscape.core.LandscapePart;

public class SimpleHousePart extends LandscapePart {
	protected static final float LIVING_ROOM_NO_SLEEP_CHANCE = 0.05f;
	private FloatRange LIVING_WAKE_RANGE = new FloatRange(6, 10);
	/**
	 * The upper end passes 24 so that sleep can fall after midnight; doRandomiseWakeSleep folds it
	 * back with % 24.
	 */
	private final static FloatRange LIVING_SLEEP_RANGE = new FloatRange(20, 25);
	protected House myHouse;
	private long myLastRandomisedDay;
	private float[] myTempCt;
	private float[] myTempAirCt;
	private RiseSetTimes myCurrentHumanDark;

	public SimpleHousePart(String id, float distance) {
		super(id);
		myTempCt = ColorUtils.createColorTransform();
		myTempAirCt = ColorUtils.createColorTransform();
		setDistance(distance);
	}
	
	private void addRooms () {
		doAddRooms();
	}
	
	private void randomiseRoomDark(Room room) {
		RoomLight light = room.light;
		// Math.random is in [0, 1), so the threshold lands in (0.4, 0.7]. The room counts as dark
		// when house luminance drops below it.
		light.luminanceDark = (float)(RoomLight.MAX_DARK_LUMINANCE - Math.random() * 0.3);
	}

	private void reflectDay () {
		long day = context.getMomentDay().getGmt();
		// Rooms are rerandomised at most once per day. Setting myLastRandomisedDay to 0 elsewhere
		// is used to force the next call through.
		if (TimeUtils.daysBetween(myLastRandomisedDay, day) == 0) return;
		myLastRandomisedDay = day;
		myCurrentHumanDark = context.getMomentDay().getHumanDark();
		ArrayList<Room> rooms = myHouse.getRooms();
		int n = rooms.size();
		for(int i = 0; i < n; i++) {
			Room room = rooms.get(i);
			int type = room.type;
			// Type 1 gets random wake and sleep times, and type 2 takes the room's fixed wakeTime
			// and sleepTime. Any other type is logged and left unchanged.
			if(type == 1){
				// living room
				updateLivingRoomDarkAndSleep(room);
			}
			else if(type == 2){
				// shop
				updateShopRoomDarkAndSleep(room);
			}
			else{
				Log2.error("Unexpected room type: "+ room.type);
			}
		}
	}

	private void reflectTime () {
		float hours = context.getMoment().getLocalRealHour();
		myHouse.setRealHour(hours);
	}
	
	/**
	 * Day runs first so that new wake and sleep times are in place before the hour update
	 * recomputes each light.
	 */
	private void totalUpdate () {
		reflectDay();
		reflectTime();
		updateLight();
	}

	private void updateLight() {
		// Both arrays are refilled in place on every call, so any receiver that keeps one will see
		// the next call's values.
		context.applyColorTransform(myTempCt, getDistance());
		context.applyColorTransform(myTempAirCt, getDistance(), "light");
		boolean isNight = context.skyColorModel.isLightOn();
		float luminance = context.skyColorModel.getBrightness();
		DisplayObject awningMc = getContainer().getChildByNameOrNull("awning");
		if(awningMc != null) {
			((DisplayObjectContainer)awningMc).setInteractive(false);
			awningMc.setColorTransform(myTempCt);
		}
		DisplayObject neonMc = getContainer().getChildByNameOrNull("neon");
		if(neonMc != null) {
			updateNeonLight(neonMc, myTempCt, myTempAirCt, isNight);
		}
		// Sky brightness is passed as the house luminance, which each RoomLight compares with its
		// own luminanceDark.
		myHouse.updateLight(myTempCt, myTempAirCt, luminance);
		DisplayObject snowMc = myHouse.getSnowMc();
		if(snowMc != null) {
			float[] d = snowMc.requestColorTransform();
			context.applyColorTransform(d, getDistance(), "snow");
			snowMc.applyColorTransform();
		}
		doUpdateLight(myTempCt, myTempAirCt, isNight);
	}
	
	private void updateLivingRoomDarkAndSleep (Room room) {
		randomiseRoomDark(room);
		doRandomiseWakeSleep(room);
	}
	
	private void updateShopRoomDarkAndSleep (Room room) {
		RoomLight light = room.light;
		randomiseRoomDark(room);
		light.timeWake = room.wakeTime;
		light.timeSleep = room.sleepTime;
	}

	protected void doAddRooms() {
		
	}

	@Override
	protected void doAttach() {
		DisplayObjectContainer mc = getContainer();
		myHouse.name = mc.name;
		myHouse.distance = getDistance();
		myHouse.attach(mc);
		myHouse.setPlay(isPlay());
		// Zero forces totalUpdate to rerandomise room settings on every attach.
		myLastRandomisedDay = 0;
		totalUpdate();
	}

	@Override
	protected void doDetach() {
		myHouse.detach();
	}

	@Override
	protected void doDispose() {
		myHouse.dispose();
		myHouse = null;		
	}

	@Override
	protected void doInit() {
		setDistance(getDistance());
		myHouse = new House(this);
		addRooms();
	}

	@Override
	protected void doLandscapeContextChange(LandscapeDelta d) {
		if (d.all) {
			DeltaFlags md = d.momentDelta;
			if(md != null) {
				PendingUpdates updates = md.timeRange;
				// A switched time range resets the day so that the full update below rerandomises
				// the rooms.
				if(updates != null && updates.switchedChanged) myLastRandomisedDay = 0;
			}
			totalUpdate();
			return;
		}
		if (d.dayChanged) reflectDay();
		DeltaFlags md = d.momentDelta;
		if (md != null && md.moment) reflectTime();
		if (d.lightChanged) updateLight();
	}
	
	@Override
	protected void doPlay (boolean value) {
		myHouse.setPlay(value);
	}
	
	protected void doRandomiseWakeSleep(Room room) {
		RoomLight light = room.light;
		// For example, a sleep draw of 24.5 becomes 0.5, half past midnight; wake draws of 6..10
		// are unchanged by the modulo.
		light.timeWake = RandomUtils.randomFloatInRange(LIVING_WAKE_RANGE) % 24;
		light.timeSleep = RandomUtils.randomFloatInRange(LIVING_SLEEP_RANGE) % 24;
		light.noSleep = Math.random() < LIVING_ROOM_NO_SLEEP_CHANCE;
	}
	
	protected void doUpdateLight(float[] ct, float[] airCt, boolean night) {
	}
	
	protected void updateNeonLight(DisplayObject neonMc, float[] ct, float[] airCt, boolean night) {
		// A neon container with children swaps between a day child and a night child, tinting day
		// with ct and night with airCt. A plain object instead gets airCt copied in at night and
		// ct by day.
		if(neonMc instanceof DisplayObjectContainer && ((DisplayObjectContainer)neonMc).getChildren().size() != 0) {
			DisplayObject dayMc = ((DisplayObjectContainer)neonMc).getChildByNameOrNull("day");
			if(dayMc == null) Log2.error("day is null");
			dayMc.setVisible(!night);
			if(dayMc.isVisible()) dayMc.setColorTransform(ct);
			DisplayObject nightMc = ((DisplayObjectContainer)neonMc).getChildByNameOrNull("night");
			nightMc.setVisible(night);
			if(nightMc.isVisible()) nightMc.setColorTransform(airCt);
		}
		else {
			float[] d = neonMc.requestColorTransform();
			ColorUtils.INSTANCE.copyColorTransform(night ? airCt : ct, d);
			neonMc.applyColorTransform();
		}
	}
}
