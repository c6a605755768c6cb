package yo.lib.gl.town.car;

import java.util.ArrayList;

import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

import yo.lib.gl.effects.beaconLight.BeaconLight;
import yo.lib.gl.town.street.StreetLane;
import yo.lib.gl.town.street.StreetLocation;
import yo.lib.gl.town.street.WelriVex;
import yo.lib.gl.town.vehicle.StreetVehicle;

/**
 * A car riding in a lane of a car street. It enters off-screen at one end (or is put anywhere on
 * the street), rides at its preferred speed and leaves off-screen at the other end. A point of
 * interest (poi) makes it stop there: onPoiStop is dispatched and the car waits until start() is
 * called again. Headlights shine in the dark; a beacon flashes when on.
 */
public class Car extends StreetVehicle {
	public static final float SYMBOL_SCALE = 0.35f;

	public final EventDispatcher<Object> onPoiStop = new EventDispatcher<>();

	protected BeaconLight myBeaconLight;
	protected int myFlasherColor = 0xff4e4a;

	private final ArrayList<float[]> myHeadlights = new ArrayList<>();
	private final ArrayList<DisplayObject> myHeadlightDobs = new ArrayList<>();
	private StreetLane myLane;
	private StreetLocation myPoi;
	private boolean myIsBeaconOn = false;

	public Car(WelriVex welriVex, String symbolName) {
		super(welriVex, symbolName, SYMBOL_SCALE);
	}

	/**
	 * A headlight at (x, y) in vector units of the symbol, lit in the dark.
	 */
	protected void addHeadlight(float x, float y) {
		myHeadlights.add(new float[]{x, y});
	}

	public StreetLane getLane() {
		return myLane;
	}

	public void setBeaconOn(boolean value) {
		myIsBeaconOn = value;
		updateBeaconLight();
	}

	public boolean isBeaconOn() {
		return myIsBeaconOn;
	}

	protected void updateBeaconLight() {
		if (myBeaconLight == null) return;
		myBeaconLight.setVisible(myIsBeaconOn);
	}

	/**
	 * A random lane of a random car street of the town.
	 */
	public StreetLane randomiseLane() {
		int i = welriVex.carStreetIndices.get((int) (Math.random() * welriVex.carStreetIndices.size()));
		CarStreet street = (CarStreet) welriVex.roads.get(i);
		return street.randomiseLane();
	}

	public void randomiseLocation(boolean fromStart) {
		randomiseLocation(fromStart, randomiseLane());
	}

	/**
	 * Puts the car in the lane: just off the street at the end it comes from when fromStart, else
	 * anywhere along the street.
	 */
	public void randomiseLocation(boolean fromStart, StreetLane lane) {
		if (Float.isNaN(preferredVx)) randomise();
		StreetLocation location = new StreetLocation();
		location.lane = lane;
		if (fromStart) {
			location.anchor = lane.direction == 1 ? 2 : 1;
		} else {
			location.x = lane.street.randomiseX();
		}
		setStreetLocation(location);
	}

	public void setStreetLocation(StreetLocation location) {
		StreetLane lane = location.lane;
		if (lane == null) {
			throw new IllegalArgumentException("StreetLocation has no lane");
		}
		myLane = lane;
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

	/**
	 * The car stops at the point (its x) on its way; null rides through.
	 */
	public void setPoi(StreetLocation poi) {
		myPoi = poi;
	}

	public StreetLocation getPoi() {
		return myPoi;
	}

	@Override
	public void start() {
		if (Float.isNaN(preferredVx)) randomise();
		boolean fromStop = getState() == STATE_STOP && isAtPoi();
		if (fromStop) {
			// Leaves the point it stopped at, accelerating from standing.
			myPoi = null;
		} else if (vx == 0) {
			vx = preferredVx;
		}
		super.start();
		updateBeaconLight();
	}

	private boolean isAtPoi() {
		return myPoi != null && Math.abs(getWorldX() - myPoi.x) < 1;
	}

	@Override
	public void tick(long dt) {
		super.tick(dt);
		if (isDisposed()) return;
		if (myBeaconLight != null && myIsBeaconOn) {
			myBeaconLight.tick(dt);
		}
		if (getState() != STATE_RIDE) return;
		StreetLocation poi = myPoi;
		if (poi != null && !Float.isNaN(poi.x)) {
			float sign = getDirectionSign();
			float distance = (poi.x - getWorldX()) * sign;
			// Slows down to stop at the point: v^2 = 2*a*s.
			float stopSpeed = (float) Math.sqrt(Math.max(0, 2 * preferredAcceleration * distance));
			tickSpeed(dt, Math.min(preferredVx, stopSpeed), preferredAcceleration * 2);
			tickMotion(dt);
			float after = (poi.x - getWorldX()) * sign;
			if (after <= 0.5f || vx == 0 && distance < 2) {
				setWorldX(poi.x);
				vx = 0;
				setState(STATE_STOP);
				onPoiStop.dispatch(this);
			}
			return;
		}
		tickSpeed(dt, preferredVx, preferredAcceleration);
		tickMotion(dt);
		if (myLane != null) {
			float z = myLane.getZForX(getWorldX());
			if (z != getWorldZ()) setWorldZ(z);
			float halfWidth = getIdentityWidth() / 2;
			boolean gone = getDirection() == 1 ? getWorldX() < myLane.street.x1 - halfWidth : getWorldX() > myLane.street.x2 + halfWidth;
			if (gone) {
				leave();
			}
		}
	}

	@Override
	protected void doUpdateLight() {
		super.doUpdateLight();
		DisplayObjectContainer c = getContainer();
		DisplayObject headlight = c.getChildByNameOrNull("headlight");
		if (headlight != null) {
			headlight.setVisible(isDark);
			if (isDark) headlight.setColorTransform(airLight);
		}
		DisplayObject lamp = c.getChildByNameOrNull("lamp");
		if (lamp != null) {
			lamp.setColorTransform(isDark ? airLight : light);
		}
		if (myBeaconLight != null) {
			myBeaconLight.setColorLight(myFlasherColor);
		}
	}

}
