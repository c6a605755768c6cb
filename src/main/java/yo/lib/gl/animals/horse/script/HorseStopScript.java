/*
 * Brings a walking horse to rest. If no leg leads (firstLeg 0), the script finishes at once.
 * Otherwise it plays the horse's stop track record while a periodic timer slides the horse along
 * world X by myDx on each tick. The record's end finishes the script. doFinish then disposes the
 * timer and cancels the record, and on a normal finish it sets firstLeg to 0 and calls
 * controlPoint.
 */
package yo.lib.gl.animals.horse.script;

import display.LocationRecord;

import app.log.Log;

import rs.lib.gl.actor.Actor2d;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.script.Script;

import app.datetime.PeriodicTimer;

import yo.lib.gl.animals.horse.Horse;

public class HorseStopScript extends HorseScript {
	private LocationRecord myTrackScript;
	private EventListener<Event> tick = new EventListener<Event>() {
		
		@Override
		public void onEvent(Event e) {
			Actor2d a = getHorse();
			// The sign of myDx, set in doStart, gives the slide direction.
			a.setWorldX(a.getWorldX() + myDx);
		}
		
	};
	private float myDx = 1;
	private PeriodicTimer myTimer;

	private Script.Callback onTrackScriptFinish = (Script script) -> {
		if (!isRunning) return;
		finish();
	};

	public HorseStopScript(Horse horse) {
		super(horse);
	}
	
	private void validateTimer() {
		myTimer.setTicking(isPlay());
	}

	@Override
	protected void doFinish() {
		if (myTimer != null) {
			myTimer.dispose();
			myTimer.onTick.remove(tick);
			myTimer = null;
		}
		if (myTrackScript != null) {
			myTrackScript.cancel();
			myTrackScript = null;
		}
		// A cancelled stop leaves firstLeg and the control point untouched.
		if (isCancelled) return;
		getHorse().firstLeg = 0;
		getHorse().controlPoint();
	}

	@Override
	protected void doPlay(boolean value) {
		// Before start there is no record or timer to pause.
		if (myTrackScript == null) return;
		myTrackScript.setPlay(value);
		validateTimer();
	}

	@Override
	protected void doStart() {
		if (getHorse().firstLeg == 0) {
			finish();
			return;
		}
		float speed = 25;
		if (getHorse().getRole() == 1) speed = 10;
		
		if (getHorse().headDown) {
			speed = getHorse().getRole() == 1 ? 8 : 8;
		} 
		
		// Direction 1 moves toward smaller X, so the speed is negated.
		if (getHorse().getDirection() == 1) speed = -speed;
		LocationRecord trackScript = getHorse().createStopTrackScript();
		myTrackScript = trackScript;
		
		trackScript.onFinishCallback = onTrackScriptFinish;
		trackScript.setPlay(isPlay());
		trackScript.start();

		myTimer = new PeriodicTimer(33);
		// For example, a speed of 25 with a delay of 33 and a slowdown of 1 moves about 0.76 per
		// tick.
		myDx = speed / myTimer.getDelay() / Log.slowdownFactor;
		myTimer.onTick.add(tick);
		validateTimer();
	}

}
