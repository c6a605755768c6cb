/*
 * Moves a man between a street door and a car over timed ticks, in two directions chosen by where.
 * For HOME, a car is spawned at once; when it stops at the door location, the man appears beside
 * it, walks back to the door and runs a door script. After a random delay the car restarts and the
 * script finishes. For the other case, the man's exit through the door and the car's spawn each
 * start after a random delay. The walk to the car begins only once both the door script has
 * finished and the car has stopped; reaching the car removes and disposes the man before the car's
 * takeoff wait.
 */
package yo.lib.gl.town.man;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.script.Script;

import yo.lib.gl.town.car.Car;
import yo.lib.gl.town.street.StreetDoorLocation;
import yo.lib.gl.town.street.StreetDoorScript;
import yo.lib.gl.town.street.WelriVex;
import yo.lib.gl.town.street.StreetLocation;

public class CarRideToDoorScript extends Script {
	/**
	 * AWAY and BOARDING share the value 2, and HOME and IDLE share 1, so doTick handles each pair
	 * in the same branch.
	 */
	static public final int AWAY = 2;
	static public final int BOARDING = 2;
	static public final int CABIN = 3;
	static public final int CAR_WAIT_TO_START = 4;
	static public final int HOME = 1;

	private Man myMan;
	private WelriVex myWelriVex;
	private StreetDoorLocation myDoorLocation;
	private int myWhere = HOME; // 1- house, 2- away
	private Car myCar;
	/**
	 * Countdowns in milliseconds; each acts once when it crosses from positive to zero or below.
	 */
	private float myManExitDelayMs;
	private float myCarSpawnDelayMs;
	private float myNextDoorTryDelayMs;
	private float myCarTakeoffDelay;
	private int myState;
	/**
	 * Start and end values of the boarding walk: y, scale and z are interpolated from 1 to 2 by
	 * the man's progress along z.
	 */
	private float myBoardingY1;
	private float myBoardingY2;
	private float myBoardingScale1;
	private float myBoardingScale2;
	static public final int IDLE = 1;
	private float myBoardingZ1;
	private float myBoardingZ2;
	/**
	 * The away boarding walk needs both flags, because the man's door exit and the car's arrival
	 * finish independently.
	 */
	private boolean myIsManReadyForBoarding;
	private boolean myIsCarReadyForBoarding;
	/**
	 * Detaching the WelriVex cancels the script, which runs doFinish.
	 */
	private EventListener onWelriVexDetach = event -> cancel();
	private EventListener onDoorScriptFinish = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			Script.FinishEvent e = (Script.FinishEvent)event;
			StreetDoorScript ds = (StreetDoorScript)e.script;
			// A cancelled door script is ignored, so the ride does not advance.
			if (ds.isCancelled) return;
			if (myWhere == HOME) {
				myState = CAR_WAIT_TO_START;
				myCarTakeoffDelay = randomiseCarTakeoffDelay();
				// The man has gone in through the door; clearing the reference keeps doFinish from
				// removing or disposing him.
				myMan = null;
				return;
			}
			myIsManReadyForBoarding = true;
			validateBoarding();
		}
	};
	private EventListener onCarPoiStop = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			if (myWhere == HOME) {
				startHomeBoarding();
				return;
			}
			myIsCarReadyForBoarding = true;
			validateBoarding();
		}
	};

	public CarRideToDoorScript(Man man, StreetDoorLocation doorLocation, int where) {
		myIsManReadyForBoarding = false;
		myIsCarReadyForBoarding = false;
		myMan = man;
		myDoorLocation = doorLocation;
		myWhere = where;
		myWelriVex = man.getWelriVex();
	}

	private void handleCabinEnter() {
		// The man must still be an actor of his WelriVex at cabin entry, or the script throws.
		if (!myMan.getWelriVex().isChild(myMan)) throw new RuntimeException("Man doesn't belong to WelriVex");
		myMan.getWelriVex().removeActor(myMan);
		myMan.dispose();
		myMan = null;
		myState = CAR_WAIT_TO_START;
		myCarTakeoffDelay = randomiseCarTakeoffDelay();
	}

	private float randomiseCarTakeoffDelay() {
		// Gives 500 to 2500 ms.
		return (float)((0.5 + Math.random() * 2) * 1000);
	}

	private void spawnCar() {
		myCar = myMan.getWelriVex().getCarsController().getFactory().randomise();
		StreetLocation carStreetLoc = new StreetLocation();
		// The car starts on the door street's first lane at anchor 1 and drives to the door
		// location as its POI.
		carStreetLoc.lane = myDoorLocation.carStreet.lanes[0];
		carStreetLoc.anchor = 1;
		myCar.setStreetLocation(carStreetLoc);
		myCar.setPoi(myDoorLocation);
		myCar.onPoiStop.addEventListener(onCarPoiStop);
		myCar.start();
	}

	private void startAwayBoarding() {
		myState = AWAY;
		myBoardingZ1 = myMan.getWorldZ();
		// The target is just behind the car's z, so the man ends up drawn in front of it.
		myBoardingZ2 = myCar.getWorldZ() + 0.1f;
		myMan.getBody().setAnimationName("walk");
		myMan.getBody().startAnimation();
		myMan.getBody().setPlay(true);
		myMan.setBigThreat(true);
		myMan.setCanDragUp(false);
		myBoardingScale1 = myMan.getScale();
	}

	private void startDoorScript() {
		StreetDoorScript script = new StreetDoorScript(myDoorLocation, myMan);
		if (myWhere == HOME) {
			myMan.setDirection(3);
			// Going home, the door script's z target is the man's current z at the door.
			script.doorScript.z2 = myMan.getWorldZ();
			script.onFinishSignal.addEventListener(onDoorScriptFinish);
			runSubScript(script);
			return;
		}
		myMan.selectStreetLocation(myDoorLocation);
		myMan.setDirection(4);
		// Leaving home, the man walks out to one unit before the road's near edge, the same z that
		// home boarding uses as its end.
		script.doorScript.z2 = myDoorLocation.road.z1 - 1;
		script.onFinishSignal.addEventListener(onDoorScriptFinish);
		runSubScript(script);
	}

	private void startHomeBoarding() {
		myState = BOARDING;
		myBoardingScale1 = myMan.getScale();
		myBoardingZ1 = myDoorLocation.road.z1 - 1;
		myBoardingZ2 = myCar.getWorldZ() + 0.1f;
		myMan.updateZSpeed();
		myMan.setWorldX(myDoorLocation.x);
		// The man appears at the car's end of the walk, small and lowered, and walks back toward
		// z1 with the "Back" armature.
		myMan.setWorldZ(myBoardingZ2);
		myMan.setWorldY(myBoardingY2);
		myMan.setScale(myBoardingScale2);
		myMan.setDirection(3);
		myMan.getBody().selectArmature("Back");
		myMan.getBody().setAnimationName("walk");
		myMan.getBody().startAnimation();
		myMan.getBody().setPlay(true);
		if (!myMan.getWelriVex().isChild(myMan)) myMan.getWelriVex().addActor(myMan);
	}

	private void tryDoor() {
		if (!myDoorLocation.isBusy()) {
			startDoorScript();
			return;
		}
		// A busy door is retried after 5 s through the IDLE timer.
		myNextDoorTryDelayMs = 5000;
	}

	private void validateBoarding() {
		boolean b1 = myIsManReadyForBoarding;
		boolean b2 = myIsCarReadyForBoarding;
		// Boarding starts from whichever of the two events arrives second.
		if (!(b1 && b2)) return;
		startAwayBoarding();
	}

	@Override
	protected void doFinish() {
		myWelriVex.onDetach.removeEventListener(onWelriVexDetach);
		if (myCar != null) {
			// Only the car's listener is removed; the car itself is left running in the street.
			myCar.onPoiStop.removeEventListener(onCarPoiStop);
			myCar = null;
		}
		if (myMan != null) {
			if (myMan.getWelriVex().isChild(myMan)) myMan.getWelriVex().removeActor(myMan);
			myMan.dispose();
			myMan = null;
		}
	}

	@Override
	protected void doStart() {
		myWelriVex.onDetach.addEventListener(onWelriVexDetach);
		float S = myMan.getLandscapeVectorScale();
		myState = IDLE;
		myBoardingY1 = 0;
		// y rises by 20 landscape units, scaled, and scale shrinks to 70 percent as the man nears
		// the car.
		myBoardingY2 = S * 20f;
		myBoardingScale2 = 0.7f * myMan.getScale();
		if (myWhere == HOME) {
			spawnCar();
			return;
		}
		// Each delay is 0 to 1000 ms; both timers run in parallel in the IDLE branch.
		myManExitDelayMs = (float)(Math.random() * 1 * 1000);
		myCarSpawnDelayMs = (float)(Math.random() * 1 * 1000);
	}

	@Override
	protected void doTick(long deltaMs) {
		if (myState == IDLE) {
			if (myManExitDelayMs > 0) {
				myManExitDelayMs = myManExitDelayMs - deltaMs;
				if (myManExitDelayMs <= 0) tryDoor();
			}
			if (myCarSpawnDelayMs > 0) {
				myCarSpawnDelayMs = myCarSpawnDelayMs - deltaMs;
				if (myCarSpawnDelayMs <= 0) spawnCar();
			}
			if (myNextDoorTryDelayMs > 0) {
				myNextDoorTryDelayMs = myNextDoorTryDelayMs - deltaMs;
				if (myNextDoorTryDelayMs <= 0) tryDoor();
			}
			return;
		}
		if (myState == BOARDING) {
			float dZ = myMan.vz * deltaMs;
			float z = myMan.getWorldZ() + dZ;
			if (myMan.getDirection() == 3) {
				if (z >= myBoardingZ1) {
					// Reaching the door ends the walk; HOME equals IDLE, so a busy door is retried
					// through the IDLE timer. z is clamped to z1 and the interpolation below still
					// runs once.
					myState = HOME;
					tryDoor();
					z = myBoardingZ1;
				}
			}
			else
				if (myMan.getDirection() == 4) {
					// Reaching the car's z enters the cabin; the return skips interpolation
					// because the man is now disposed.
					if (z <= myBoardingZ2) {
						myState = CABIN;
						myMan.getBody().stopAnimation();
						handleCabinEnter();
						return;
					}
				}
			// f uses the z from before this tick's step. For example, z1 = 10, z2 = 6 and current
			// z = 8 give f = 0.5, so y is half of y2 and scale is halfway from scale1 to scale2.
			float f = (myMan.getWorldZ() - myBoardingZ1) / (myBoardingZ2 - myBoardingZ1);
			float y = myBoardingY1 + (myBoardingY2 - myBoardingY1) * f;
			myMan.setWorldY(y);
			float scale = myBoardingScale1 + (myBoardingScale2 - myBoardingScale1) * f;
			myMan.setScale(scale);
			myMan.setWorldZ(z);
		}
		if (myState == CAR_WAIT_TO_START) {
			myCarTakeoffDelay = myCarTakeoffDelay - deltaMs;
			if (myCarTakeoffDelay <= 0) {
				myState = HOME;
				// A car disposed during the wait is not restarted, but the script still finishes.
				if (!myCar.isDisposed()) myCar.start();
				finish();
			}
		}
	}
}
