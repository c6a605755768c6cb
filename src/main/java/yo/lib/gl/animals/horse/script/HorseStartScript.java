/*
 * Plays the start-walk track for the left leg while sliding the horse sideways by a fixed amount
 * on each timer tick. The track's finish ends the script. A finish that is not a cancel then sets
 * the horse's firstLeg to 1 and fires its control point, which tells the other scripts the horse
 * is walking.
 */
package yo.lib.gl.animals.horse.script;

import app.datetime.PeriodicTimer;
import display.LocationRecord;

import app.App;

import rs.lib.gl.actor.Actor2d;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.MovieClipPlayer;

import yo.lib.gl.animals.horse.Horse;

public class HorseStartScript extends HorseScript {
	private PeriodicTimer myTimer;
	private LocationRecord myTrackScript;
	private float myDx;
	private int myFirstLeg;
	
	private EventListener tick = new EventListener<Event>() {
		@Override
		public void onEvent (Event event) {
			Actor2d horse = getHorse();
			horse.setWorldX(horse.getWorldX() + myDx);
		}
	};
	
	private FinishCallback onTrackScriptFinish = (finished) -> {
		if(!isRunning) {
			return;
		}
		finish();
	};

	
	public HorseStartScript(Horse horse) {
		super(horse);
		myDx = 1;
		// Always 1 here, so only the left start tracks are used.
		myFirstLeg = 1;
	}
	
	private void validateTimer () {
		myTimer.setPlay(isPlay());
	}
	
	@Override
	protected void doFinish () {
		if(myTimer != null) {
			myTimer.dispose();
			myTimer.events.removeListener(tick);
			myTimer = null;
		}
		if(myTrackScript != null) {
			myTrackScript.cancel();
		}
		if(isCancelled) {
			return;
		}
		getHorse().firstLeg = myFirstLeg;
		getHorse().controlPoint();
	}
	
	@Override
	protected void doPlay (boolean isPlay) {
		if(myTrackScript == null) {
			return;
		}
		myTrackScript.setPlay(isPlay);
		validateTimer();
	}
	
	@Override
	protected void doStart () {
		// When the horse is already walking, the script finishes at once, which still sets
		// firstLeg and fires controlPoint.
		if(getHorse().firstLeg != 0) {
			finish();
			return;
		}
		// The speed is 10, negated when the horse's direction is 1, then scaled by vectorScale.
		float speed = 10 * (getHorse().getDirection() == 1 ? -1 : 1);
		speed *= getHorse().vectorScale;
		String trackName;
		if(getHorse().headDown) {
			trackName = myFirstLeg == 1 ? Horse.START_WALK_HEAD_DOWN_LEFT : Horse.START_WALK_HEAD_DOWN_RIGHT;
		}
		else {
			trackName = myFirstLeg == 1 ? Horse.START_WALK_LEFT : Horse.START_WALK_RIGHT;
		}
		MovieClipPlayer player = getHorse().getTrackStack().createPlayer(trackName);
		myTrackScript = new LocationRecord(player);
		myTrackScript.onFinishCallback = onTrackScriptFinish;
		myTrackScript.setPlay(isPlay());
		myTrackScript.start();
		myTimer = new PeriodicTimer(Horse.WALK_FRAME_COUNT);
		// The per-tick step spreads the speed over the timer's duration and the target frame rate.
		// For example, speed 10, duration 1 and 60 fps give 10/1/60 ≈ 0.17 per tick.
		myDx = speed / myTimer.getDuration() / App.targetFps;
		myTimer.events.addListener(tick);
		validateTimer();
	
	}
}
