/*
 * Decides whether one room's window light is on from the house luminance, the local hour and a
 * random visited state. update combines these and fires onSwitch when the result changes. It then
 * starts or cancels a timer that flips the visited state while the room is dark and awake. The
 * chance starts as NaN, so no switching happens before setVisitedStyle. A selection set through
 * setSelected overrides the result once luminance is at most MAX_DARK_LUMINANCE.
 */
package yo.lib.gl.town.house;

import rs.lib.mp.event.Signal;

import app.datetime.DateFormatUtils;
import app.datetime.DelayedAction;

import app.config2.Log2;

import rs.lib.mp.event.Event;

public class RoomLight {
	public static final float MAX_DARK_LUMINANCE = 0.7f;
	private Room myRoom;
	public Signal<Event> onSwitch =  new Signal<Event>();
	public boolean on = false;
	public boolean debugOn = false;
	public float luminanceDark = 0.5f;
	/**
	 * Current local hour, expected within 0..24.
	 */
	public float time;
	/**
	 * Random state. If true the room is lit at night.
	 */
	public boolean noSleep = false;
	/**
	 * Random state. If noSleep property is not set then these times define the period the room is lit.
	 */
	public float timeWake;
	/**
	 * Random state. If noSleep property is not set then these times define the period the room is lit.
	 */
	public float timeSleep;
	private boolean myDark;
	private boolean mySleep;
	/**
	 * Indicates that the room is visited; switched at random while it is dark.
	 */
	private boolean myVisited = true;
	/**
	 * Chance of the room being visited, 0..1.
	 */
	private float myVisitedChance = Float.NaN;
	private long myVisitedMaxPeriodMs = -1;
	private long myVisitedSwitchMs = -1;
	private DelayedAction myVisitedSwitchEvent = null;
	private boolean mySelected = false;
	private boolean myIsSelectionSet = false;
	
	public RoomLight (Room room) {
		myRoom = room;
	}
	
	/**
	 * NaN compares false, so no switching occurs until setVisitedStyle gives a chance below 1. A
	 * chance of exactly 1 makes the room visited and stops switching for good.
	 */
	private boolean isVisitedSwitching () {
		return !mySleep && myDark && myVisitedChance < 1;
	}
	
	/**
	 * The current state lasts up to its own share of the max period. With chance 0.25 and 60000
	 * ms, a visited spell draws its length from 0..15000 ms and an empty one from 0..45000 ms.
	 */
	private void randomiseNextVisitedSwitch () {
		float chance = myVisited ? myVisitedChance : 1 - myVisitedChance;
		double period = chance * myVisitedMaxPeriodMs;
		myVisitedSwitchMs = (long)(period * Math.random());
	}
	
	private void scheduleNextVisitedSwitch () {
		// At most one switch is pending at a time.
		if (myVisitedSwitchEvent != null) return;
		myVisitedSwitchEvent = myRoom.getHouse().getTicker().getTimer().schedule(new DelayedAction(myVisitedSwitchMs) {

			@Override
			public void run(boolean isCancelled) {
				myVisitedSwitchEvent = null;
				myVisited = !myVisited;
				if (isCancelled) return;
				if(myRoom.isDisposed()) return;
				randomiseNextVisitedSwitch();
				update();
			}
		});
	}
	
	private void updateVisitedTimer () {
		boolean isControllComing = isVisitedSwitching();
		// This reads as (event != null) == isControllComing. It returns when a timer exists
		// exactly when one is wanted; otherwise it schedules a missing timer or cancels an
		// unwanted one.
		if (myVisitedSwitchEvent != null == isControllComing) return;
		if (isControllComing) scheduleNextVisitedSwitch(); else myRoom.getHouse().getTicker().getTimer().cancel(myVisitedSwitchEvent);
	}
	
	public boolean isDark () {
		return myDark;
	}

	public void setSelected (boolean value) {
		myIsSelectionSet = true;
		mySelected = value;
		update();
	}
	
	public void setVisitedStyle (float chance, long periodMs) {
		if (chance < 0 || chance > 1) Log2.error("chance is out of bounds, value=" + chance);
		myVisitedChance = chance;
		myVisitedMaxPeriodMs = periodMs;
		myVisited = Math.random() < myVisitedChance; 
		randomiseNextVisitedSwitch();
		updateVisitedTimer();
	}
	
	public void update () {
		if (time < 0 || time > 24 || Float.isNaN(time)) Log2.error("RoomLight.update(), time is out of range, value=" + String.valueOf(time));
		if (timeSleep < 0 || timeSleep > 24) Log2.error("RoomLight.update(), timeSleep is out of range, value=" + String.valueOf(timeSleep));
		if (timeWake < 0 || timeWake > 24) Log2.error("RoomLight.update(), timeWake is out of range, value=" + String.valueOf(timeWake));
		float luminance = myRoom.getHouse().getLuminance();
		myDark = luminance < luminanceDark;
		// A NaN wake or sleep time counts as asleep, while noSleep only skips the hour check.
		mySleep = (Float.isNaN(timeWake) || Float.isNaN(timeSleep)) 
			|| (!noSleep && DateFormatUtils.isTimeInRange(time, timeSleep, timeWake));
		// debugOn forces the light on regardless of darkness, sleep and visiting.
		boolean isOn =  (myDark && !mySleep && myVisited) || debugOn;
		// When a selection is set and luminance is at most 0.7, the selection alone decides the
		// result. In that case onSwitch fires on every update, even when nothing changed.
		if (myIsSelectionSet && luminance <= MAX_DARK_LUMINANCE) {
			isOn = mySelected;
			onSwitch.dispatch(null);
		}
		if (on != isOn) {
			on = isOn;
			onSwitch.dispatch(null);
		}
		updateVisitedTimer();
	}
}
