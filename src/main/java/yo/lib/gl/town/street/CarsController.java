/*
 * Keeps a changing population of cars on the town streets, sized by the local hour of the
 * landscape moment. start() fills the streets up to the expected count, then hands timing to a
 * UnitSpawnController, whose onSpawn event spawns one car and reschedules the next, so spawning
 * keeps going as a chain. A moment change in the landscape context also reschedules, because the
 * expected count depends on the hour. afterAdded and afterRemoved keep myCars in step with the
 * cars actually present and report that count to the spawn controller. setFactory must be called
 * before start, since every random car comes from myFactory.
 */
package yo.lib.gl.town.street;

import app.datetime.LocationRecord;

import app.landscape4.LandscapeContext;
import app.landscape4.LandscapeDelta;

import app.moment.DeltaFlags;

import java.util.ArrayList;

import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.ValueEvent;
import rs.lib.mp.interpolator.InterpolationPoint;
import rs.lib.mp.interpolator.Interpolator;

import yo.lib.gl.town.car.Car;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.car.ClassicCarStreetRideScript;
import yo.lib.gl.town.car.FordBunny;
import yo.lib.gl.town.vehicle.VehicleStateChangeEvent;

public class CarsController {
	private static final long AVERAGE_CAR_LIFE = 15000;
	/**
	 * Each point pairs a local hour with a car count; the busiest value, 5, sits at hour 19, and
	 * findExpectedCount truncates the result to an int.
	 */
	private static final Interpolator ourDensityInterpolator = new Interpolator(
		new InterpolationPoint[] {
			new InterpolationPoint(0, 1),
			new InterpolationPoint(7, 2),
			new InterpolationPoint(9, 4),
			new InterpolationPoint(11, 3),
			new InterpolationPoint(19, 5),
			new InterpolationPoint(21, 4),
			new InterpolationPoint(22, 3),
			new InterpolationPoint(23, 2)
		});
	private CarFactory myFactory;
	/**
	 * Reacts only to deltas whose momentDelta carries the moment flag; other landscape changes
	 * leave the schedule alone.
	 */
	private final EventListener onLandscapeContextChange = e -> {
		DeltaFlags deltaFlags = ((LandscapeDelta)((DeltaEvent) e).delta).momentDelta;
		if (deltaFlags == null || !deltaFlags.moment) return;
		scheduleSpawn();
	};
	private UnitSpawnController mySpawnController;
	/**
	 * Rescheduling after every spawn is what keeps the chain of timed spawns going.
	 */
	private final EventListener onSpawn = e -> {
		spawn(true);
		scheduleSpawn();
	};
	/**
	 * A bunny car that reports state 2 is replaced by a new one entering from the start, so the
	 * bunny car keeps coming back.
	 */
	private EventListener onBunnyCarStateChange = e -> {
		if (((VehicleStateChangeEvent)e).getState() == 2) {
			spawnEasterBunnyCar(true);
		}
	};
	private ArrayList<Car> myCars = new ArrayList<>();
	private WelriVex myHost;

	/**
	 * Subscribes to the spawn controller only; nothing is scheduled until start().
	 */
	public CarsController (WelriVex houseActor) {
		myHost = houseActor;
		LandscapeContext lc = houseActor.getContext();
		LocationRecord L = lc.sun;
		mySpawnController = new UnitSpawnController(L);
		mySpawnController.onSpawn.add(onSpawn);
	}

	private Car createRandomCar () {
		return myFactory.randomise();
	}

	private int findExpectedCount() {
		if (!WelriVex.SPAWN_CARS) return 0;
		LandscapeContext lc = myHost.getContext();
		float rh = lc.getMoment().getLocalRealHour();
		return (int)ourDensityInterpolator.get(rh);
	}

	private void onCountChange () {
		mySpawnController.setUnitCount(myCars.size());
	}

	/**
	 * Cars are only populated when the spawn controller has no fixed delay (-1). If the streets
	 * already hold the expected count or more, count is zero or negative and no car is made; for
	 * example, 3 expected with 1 present gives 2 new cars, placed anywhere along the street rather
	 * than at its start.
	 */
	private void populate () {
		if (mySpawnController.fixedDelay != -1) return;
		int count = findExpectedCount() - myCars.size();
		ArrayList<Car> list = new ArrayList<Car>();
		for (int i = 0; i < count; i++) {
			Car car = createRandomCar();
			car.randomiseLocation(false);
			list.add(car);
		}
		int n = list.size();
		for (int i = 0; i < n; i++) {
			Car car = list.get(i);
			car.start();
		}
		LandscapeContext lc = myHost.getContext();
		if (lc.getMomentDay().hasForecastFlag(4) && lc.isSunEnabled()) {
			spawnEasterBunnyCar(false);
		}
	}

	private void scheduleSpawn () {
		if (!WelriVex.SPAWN_CARS) return;
		int expectedCount = findExpectedCount();
		mySpawnController.setAverageUnitLife(AVERAGE_CAR_LIFE);
		mySpawnController.setExpectedUnitCount(expectedCount);
		mySpawnController.schedule();
	}

	/**
	 * In about a quarter of calls the lane is replaced by one on the first car street: lane 0 if
	 * that street does not have exactly two lanes or on a coin flip, lane 1 otherwise. This needs
	 * carStreetIndices to be non-empty.
	 */
	private void spawnEasterBunnyCar (boolean fromStart) {
		FordBunny car = new FordBunny(myHost);
		car.randomise();
		StreetLane lane = car.randomiseLane();
		if (Math.random() < 0.25) {
			int streetIndex = myHost.carStreetIndices.get(0);
			CarStreet carStreet = (CarStreet)myHost.streets.get(streetIndex);
			boolean laneRandomizationError = (carStreet.lanes.length != 2) || (Math.random() < 0.5);
			int laneIndex = laneRandomizationError ? 0 : 1;
			lane = carStreet.lanes[laneIndex];
		}
		car.randomiseLocation(fromStart, lane);
		car.onStateChange.add(onBunnyCarStateChange);
		car.runScript(new ClassicCarStreetRideScript(car));
	}

	public void afterAdded (Car car) {
		myCars.add(car);
		onCountChange();
	}

	/**
	 * The car must have been registered through afterAdded; otherwise indexOf yields -1 and remove
	 * throws.
	 */
	public void afterRemoved (Car car) {
		int i = myCars.indexOf(car);
		myCars.remove(i);
		onCountChange();
	}

	public void dispose() {
		myHost.getContext().onChange.removeListener(onLandscapeContextChange);
		mySpawnController.onSpawn.remove(onSpawn);
		mySpawnController.dispose();
		// After this the controller cannot schedule again, so no start() or spawn scheduling may
		// follow.
		mySpawnController = null;
	}

	public CarFactory getFactory () {
		return myFactory;
	}

	public void setFactory (CarFactory factory) {
		myFactory = factory;
	}

	public void spawn (boolean begin) {
		spawn(begin, createRandomCar());
	}

	public void spawn (boolean begin, Car car) {
		car.randomiseLocation(begin);
		car.runScript(new ClassicCarStreetRideScript(car));
	}

	/**
	 * Populating comes before scheduling so the first scheduled spawn sees the cars that already
	 * exist.
	 */
	public void start () {
		populate();
		scheduleSpawn();
		myHost.getContext().onChange.add(onLandscapeContextChange);
	}
}
