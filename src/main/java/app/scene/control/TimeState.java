/*
 * Holds the location id and moment the landscape shows, plus a table of int values, and dispatches
 * a MomentChangeEvent on changeSignal whenever they change. update sets both and arms two timers.
 * A non-live moment starts minuteTimer, whose tick makes the moment live again. A location other
 * than "#home" starts homeTimer, whose tick switches back to "#home" with that location's time
 * offset. Both ticks empty the value table.
 */
package app.scene.control;

import android.util.SparseIntArray;

import app.location.LocationInfo;
import app.location.LocationInfoCollection;

import app.datetime.PeriodicTimer;

import app.core.HostController;
import app.core.MomentChangeEvent;

import app.device2.Assertions;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.Moment;

import rs.lib.mp.event.Signal;

/**
 * Landscape state for a moment
 */
public class TimeState {
	public Signal changeSignal = new Signal<>();

	private String locationId = null;
	private Moment moment;
	private PeriodicTimer minuteTimer;
	private PeriodicTimer homeTimer;
	private EventListener minuteTickListener = new EventListener<Event>() {

		@Override
		public void onEvent(Event event) {
			// The table is emptied whenever a tick resets the moment, so callers must set values
			// again afterwards.
			values.clear();
			moment.setLive();
			notifyChanged();
		}
	};
	private EventListener homeTickListener = new EventListener<Event>() {

		@Override
		public void onEvent(Event event) {
			// Already at home: nothing to restore and no event.
			if (Assertions.equal(locationId, "#home")) return;
			locationId = "#home";
			LocationInfo info = LocationInfoCollection.getByIdOrThrow(HostController.getInstance().getModel().getUserProfile().resolveId(locationId));
			values.clear();
			moment.setTimeZone(info.getTimeOffsetHours());
			moment.setLive();
			notifyChanged();
		}
	};

	private SparseIntArray values = new SparseIntArray();
	
	public TimeState() {
		moment = new Moment();
		locationId = "#home";
		minuteTimer = new PeriodicTimer(60000, 1);
		minuteTimer.tickSignal.add(minuteTickListener);
		homeTimer = new PeriodicTimer(2 * 60000, 1);
		homeTimer.tickSignal.add(homeTickListener);
	}
	
	private void notifyChanged() {
		MomentChangeEvent e = new MomentChangeEvent(locationId, moment);
		changeSignal.dispatch(e);
	}

	public String getLocationId() {
		return locationId;
	}

	public Moment getMoment() {
		return moment;
	}

	/**
	 * The region id of the location the state shows, or null when its info is not known.
	 */
	public String getRegion() {
		LocationInfo info = LocationInfoCollection.findById(HostController.getInstance().getModel().getUserProfile().resolveId(locationId));
		return info == null ? null : info.getServerInfo().getRegionId();
	}
	
	public int getValue(int id) {
		// Ids never set read as 0.
		return values.get(id, 0);
	}
	
	public void setValue(int id, int value) {
		values.put(id, value);
	}

	public void update(String locationId, Moment moment) {
		this.locationId = locationId;
		// The moment is assigned into the held object rather than replaced, so a reference from
		// getMoment stays current. The event fires before the timers are adjusted, and the value
		// table is not cleared here.
		this.moment.assign(moment);
		notifyChanged();

		if (!moment.isLive()) {
			minuteTimer.reset();
			minuteTimer.start();
		} else if (minuteTimer.isRunning()) {
			minuteTimer.stop();
		}

		if (!Assertions.equal(locationId, "#home")) {
			homeTimer.reset();
			homeTimer.start();
		} else if (homeTimer.isRunning()) {
			homeTimer.stop();
		}
	}
	
}
