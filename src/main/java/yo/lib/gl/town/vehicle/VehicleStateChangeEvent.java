package yo.lib.gl.town.vehicle;

import rs.lib.mp.event.Event;

/**
 * Dispatched by a street vehicle when its state changes (see StreetVehicle.STATE_*).
 */
public class VehicleStateChangeEvent extends Event {
	public static final String TYPE = "stateChange";

	private final StreetVehicle myVehicle;
	private final int myState;

	public VehicleStateChangeEvent(StreetVehicle vehicle, int state) {
		super(TYPE);
		myVehicle = vehicle;
		myState = state;
	}

	public StreetVehicle getVehicle() {
		return myVehicle;
	}

	public int getState() {
		return myState;
	}
}
