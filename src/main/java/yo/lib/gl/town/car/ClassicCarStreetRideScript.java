/*
 * Starts its car and finishes once the car reports the exit state; it listens to state changes
 * only between start and finish.
 */
package yo.lib.gl.town.car;

import rs.lib.mp.event.EventListener;

import yo.lib.gl.town.vehicle.StreetVehicle;
import yo.lib.gl.town.vehicle.VehicleStateChangeEvent;

/**
 * Rides a car along its street until it has left it.
 */
public class ClassicCarStreetRideScript extends rs.lib.gl.actor.Actor2dScript {
	private final Car myCar;

	private final EventListener<VehicleStateChangeEvent> onStateChange = e -> {
		// The isRunning check keeps an exit event from finishing a script that is not running.
		if (e.getState() == StreetVehicle.STATE_EXIT && isRunning) {
			finish();
		}
	};

	public ClassicCarStreetRideScript(Car car) {
		super(car);
		myCar = car;
	}

	@Override
	protected void doStart() {
		myCar.onStateChange.add(onStateChange);
		myCar.start();
	}

	@Override
	protected void doFinish() {
		myCar.onStateChange.remove(onStateChange);
	}
}
