/*
 * Walks a man between the street and a cafe chair. Entering (direction 3) reserves the chair,
 * walks the man to it, turns him to profile for a 500 ms pause, snaps him onto the seat, and on
 * finish hands over to ManCafeScript. Leaving (direction 4) places him at the chair, pauses 500
 * ms, walks him to the street's z1 and then frees the chair. The pause is counted down in doTick,
 * and walk completion arrives through onWalkFinish.
 */
package yo.lib.gl.town.cafe;

import dragonBones.animation.Animation;

import app.log.Log;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.script.Script;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManScript;
import yo.lib.gl.town.man.ManVerticalWalkScript;
import yo.lib.gl.town.street.Street;

public class ManCafeEntranceScript extends ManScript {
	public static final int IDLE = 0;
	public static final int WALK = 1;
	public static final int PAUSE = 2;
	private CafeChairLocation myLocation;
	// 3 means entering the cafe, 4 means leaving it
	private int myDirection;
	private Script myWalkScript;
	private int myState;
	private long myPauseTimer;
	
	/**
	 * The listener removes itself first, so it fires once per walk; a cancelled walk leaves the
	 * state as it is.
	 */
	private EventListener<Event> onWalkFinish = new EventListener<Event>() {@Override public void onEvent(Event event) {
		myWalkScript.onFinishSignal.remove(onWalkFinish);
		if (myWalkScript.isCancelled) return;
		if (myDirection == 3) {
			myState = PAUSE;
			myPauseTimer = 500;
			myMan.getBody().selectArmature("Profile");
			Animation armatureAnimation = myMan.getBody().getCurrentArmature().getAnimation();
			myMan.getBody().stopAnimation();
			armatureAnimation.gotoAndStop("walk");
			myMan.setDirection(myLocation.direction);
		} else {
			if (!myLocation.isBusy()) {
				Log.error("ManCafeEntranceScript.onWalkFinish(), the chair is NOT busy");
			}
			myLocation.setBusy(false);
			myMan.setBigThreat(false);
			myMan.setCanDragUp(true);
			finish();
		}
	}};
	
	public ManCafeEntranceScript(Man man, CafeChairLocation location, int direction) {
		super(man);
		myState = IDLE;
		myPauseTimer = -1;
		myLocation = location;
		myDirection = direction;
	}
	
	private void onPause() {
		if (myDirection == 3) {
			myMan.setScreenX(myLocation.seatX);
			myMan.setScreenY(myLocation.seatY);
			finish();
		} else {
			myMan.setDirection(4);
			myState = WALK;
			ManVerticalWalkScript script = new ManVerticalWalkScript(myMan);
			myWalkScript = script;
			script.checkTargetOnTick = true;
			script.setTargetX(myLocation.x);
			script.setTargetZ(((Street)myLocation.road).z1);
			script.onFinishSignal.add(onWalkFinish);
			runSubScript(script);
		}
	}
	
	@Override
	protected void doFinish() {
		// Only a normal finish of an entry hands over to the seated script; a cancelled entry or
		// any exit stops here.
		if (isCancelled) return;
		if (myDirection == 3) {
			ManCafeScript script = new ManCafeScript(myMan, myLocation);
			myMan.runScript(script);
		}
	}
	
	@Override
	protected void doStart() {
		if (myDirection == 3) {
			if (myLocation.isBusy()) {
				Log.error("ManCafeEntranceScript.doStart(), the chair is busy");
			}
			// The chair is reserved before the walk starts, so its busy flag is already set while
			// this man is on the way.
			myLocation.setBusy(true);
			myMan.setBigThreat(true);
			myMan.streetLocation = myLocation;
			myMan.setDirection(myDirection);
			ManVerticalWalkScript script = new ManVerticalWalkScript(myMan);
			script.checkTargetOnTick = true;
			script.setTargetX(myLocation.x);
			script.setTargetZ(myLocation.z);
			myState = WALK;
			myWalkScript = script;
			script.onFinishSignal.add(onWalkFinish);
			runSubScript(script);
		} else if (myDirection == 4) {
			myMan.setWorldX(myLocation.x);
			myMan.setWorldY(0f);
			myMan.setWorldZ(myLocation.z);
			myMan.getBody().selectArmature("Profile");
			Animation armatureAnimation = myMan.getBody().getCurrentArmature().getAnimation();
			armatureAnimation.gotoAndStop("default");
			myState = PAUSE;
			myPauseTimer = 500;
		} else {
			Log.error("Unexpected man direction");
		}
	}
	
	@Override
	protected void doTick(long deltaMillis) {
		// -1 means no pause is running. The timer must fall below zero, so with 100 ms ticks a 500
		// ms pause fires on the sixth tick, after 600 ms.
		if (myPauseTimer != -1) {
			myPauseTimer -= deltaMillis;
			if (myPauseTimer < 0) {
				myPauseTimer = -1;
				onPause();
			}
		}
	}
	
}
