package yo.lib.gl.town.motorbike;

import app.random.RandomUtils;

import rs.lib.mp.pixi.Matrix2;
import rs.lib.mp.pixi.PixiEvent;

import yo.lib.gl.town.car.CarColor;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.street.StreetLane;
import yo.lib.gl.town.street.StreetLocation;
import yo.lib.gl.town.street.WelriVex;
import yo.lib.gl.town.vehicle.StreetVehicle;

public class Motorbike extends StreetVehicle {
	private Man myPassenger;
	private Man myDriver;
	private int myTapCount;
	protected Matrix2 myDriverSitPoint;
	protected Matrix2 myPassengerSitPoint;


	public Motorbike (WelriVex welriVex, String color) {
		super(welriVex, color, .35f);
		myTapCount = 0;
	}
	
	@Override
	public void doDispose () {
		if (myDriver != null) {
			if (!myDriver.isDisposed()) myDriver.dispose();
			myDriver = null;
		}
		if (myPassenger != null) {
			if (!myPassenger.isDisposed()) myPassenger.dispose();
			myPassenger = null;
		}
		super.doDispose();
	}

	@Override
	protected void doTap(PixiEvent event) {
		super.doTap(event);
		float v = vx;
		// Taps cycle through half, half again, then four times the current speed, so three taps
		// bring it back to the starting vx.
		if (myTapCount % 3 == 0) v /= 2;
		if (myTapCount % 3 == 1) v /= 2;
		if (myTapCount % 3 == 2) v *= 4;
		preferredVx = v;
		myTapCount++;
	}
	@Override
	public void randomise() {
		super.randomise();
		if (color1 == -1) color1 = RandomUtils.randomInt(CarColor.BUG);
	}
	
	/**
	 * Puts the motorbike in a random lane of a random car street of the town: just off the street at
	 * the end it comes from when fromStart, else anywhere along the street (as cars are placed).
	 */
	public void randomiseLocation(boolean fromStart) {
		if (Float.isNaN(preferredVx)) randomise();
		int i = welriVex.carStreetIndices.get((int) (Math.random() * welriVex.carStreetIndices.size()));
		StreetLane lane = ((CarStreet) welriVex.roads.get(i)).randomiseLane();
		StreetLocation location = new StreetLocation();
		location.lane = lane;
		if (fromStart) {
			location.anchor = lane.direction == 1 ? 2 : 1;
		} else {
			location.x = lane.street.randomiseX();
		}
		setStreetLocation(location);
	}

	/**
	 * Places the motorbike in the location's lane, riding in the lane's direction, at the location's
	 * x (or just off the street at its anchored end) and at the lane's depth there.
	 */
	public void setStreetLocation(StreetLocation location) {
		StreetLane lane = location.lane;
		if (lane == null) {
			throw new IllegalArgumentException("StreetLocation has no lane");
		}
		setDirection(lane.direction);
		float x = location.x;
		float halfWidth = getIdentityWidth() / 2;
		if (location.anchor == 1) {
			x = lane.street.x1 - halfWidth;
		} else if (location.anchor == 2) {
			x = lane.street.x2 + halfWidth;
		}
		if (!Float.isNaN(x)) setWorldX(x);
		setWorldZ(!Float.isNaN(location.z) ? location.z : lane.getZForX(getWorldX()));
	}

	public void selectDriver(Man driver) {
		// Reselecting the same driver is a no-op so it is not disposed and re-added; a different
		// previous driver is disposed before replacement.
		if (myDriver == driver) return;
		if (myDriver != null) myDriver.dispose();
		myDriver = driver;
		// Requires myDriverSitPoint to be set beforehand, otherwise this throws.
		driver.setWorldX(myDriverSitPoint.x);
		driver.setWorldY(myDriverSitPoint.y);
		this.addChild(driver);
	}
	
	public void selectPassenger(Man passenger) {
		if (myPassenger == passenger) return;
		if (myPassenger != null) myPassenger.dispose();
		myPassenger = passenger;
		passenger.setWorldX(myPassengerSitPoint.x);
		passenger.setWorldY(myPassengerSitPoint.y);
		this.addChild(passenger);
	}
	
	@Override
	public void tick(long dt) {
		super.tick(dt);
		int state = getState();
		
		// Only state 0 drives the bike forward; other states leave motion to the base class.
		if (state == 0) {
			tickSpeed(dt, preferredVx, preferredAcceleration);
			tickMotion(dt);
		}
	}

}
