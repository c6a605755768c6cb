/*
 * Walks the horse in its facing direction, optionally toward a target X or after turning to a
 * requested direction. The constructor creates one HorseStepScript that plays the leg animation.
 * doStart creates a timer whose delay matches that clip's frame rate and, if needed, runs turn and
 * start sub-scripts first. startTrack then starts the steps and computes a per-tick X offset. Each
 * tick moves the horse by that offset. After each step checkTargetX finishes the walk once the
 * target is passed, and the end of the step script also ends the walk.
 */
package yo.lib.gl.animals.horse.script;

import app.log.Log;

import rs.lib.gl.actor.Actor2d;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.MovieClipPlayer;
import rs.lib.script.Category;
import rs.lib.script.Script;

import app.datetime.PeriodicTimer;

import yo.lib.gl.animals.horse.Horse;

public class HorseWalkScript extends HorseScript {
	private PeriodicTimer myTimer;
	private HorseStepScript myTrackScript;
	private float myDx;
	private float myTargetX;
	public int direction = 0;
	public float speedFactor = 1;
	
	public HorseWalkScript(Horse horse) {
		super(horse);
		// NaN means no target, which checkTargetX and doStart both test.
		myTargetX = Float.NaN;
		myTrackScript = new HorseStepScript(getHorse());
	}
	
	public void setStepCount(int n) {
		myTrackScript.setStepCount(n);
	}

	public void setTargetX(float value) {
		myTargetX = value;
	}
	
	public void setTargetScreenX(float value) {
		// A screen value is turned into a world target by dividing by the actor's Z scale.
		setTargetX(value / actor.getZScale());
	}
	
	private Script.Callback onSubScriptFinish = (Script script) -> startTrack();
	
	private void startTrack() {
		Horse h = getHorse();
		float speed = h.getRole() == 1 ? 15 : 22;
		
		if (h.headDown) {
			speed = 4;
		}
		
		if (h.getDirection() == 1) speed = -speed;
		
		Horse horse = getHorse();
		// vectorScale scales the speed after its sign is set, so the direction is kept.
		speed *= horse.vectorScale;
		
		myTrackScript.onFinishCallback = onTrackScriptFinish;
		myTrackScript.onStep = handleStep;
		myTrackScript.setPlay(isPlay());
		myTrackScript.start();

		// This relies on myTimer created in doStart, so startTrack only runs after it.
		myDx = speed / myTimer.getDelay() / Log.slowdownFactor;
		validateTimer();
	}
	
	private Script.Callback handleStep = (Script script) -> checkTargetX();
	
	private void checkTargetX() {
		if (Float.isNaN(myTargetX)) return;
		Actor2d actor = getHorse();
		// Facing 1 means X decreases, so the target is passed once X drops below it.
		if (actor.getDirection() == 1) {
			if (actor.getWorldX() < myTargetX) finish();
		} else {
			if (actor.getWorldX() > myTargetX) finish();
		}
	}

	private EventListener<Event> tick = new EventListener<Event>() {
		
		@Override
		public void onEvent(Event e) {
			Horse horseActor = getHorse();
			if (horseActor.isDisposed()) {
				Log.w("disposed, horse.script=" + horseActor.getScript() + ", myTimer=" + myTimer);
				return;
			}
			MovieClipPlayer track = myTrackScript.getTrack();
			
			// The clip fps follows speedFactor, for example 1.5 gives 45.
			track.setFps((int)(speedFactor * 30));
			int frame = track.getClip().getFrameIndex() + 1;
			if (horseActor.getRole() == 1 && horseActor.headDown) {
				// For role 1 with the head down, the horse moves only on frames 15 to 39 and 63 to
				// 89 (81 - 19 = 62 is the last still frame).
				if (frame < 15 || ((frame >= 40 && frame <= (81 - 19)) || frame >= 90)) return;				
			}
			horseActor.setWorldX(horseActor.getWorldX() + myDx);
		}
		
	};

	private Script.Callback onTrackScriptFinish = (Script script) -> {
		if (!isRunning) return;
		finish();
	};

	@Override
	protected void doFinish() {
		if (myTimer != null) {
			myTimer.onTick.remove(tick);
			myTimer.dispose();
			myTimer = null;
		}
		// The step script may not have started yet or may already have finished, so it is
		// cancelled only while running.
		if (myTrackScript.isRunning) myTrackScript.cancel();
	}

	@Override
	protected void doPlay(boolean value) {
		if (!myTrackScript.isRunning) return;
		myTrackScript.setPlay(value);
		validateTimer();
	}

	@Override
	protected void doStart() {
		Horse h = getHorse();
		if (h.isDisposed()) {
			Log.w("disposed, horse.script=" + h.getScript() + ", myTimer=" + myTimer);
			return;
		}
		// For example, a speedFactor of 1 and 30 fps give 1000 / 30, truncated to a 33 ms delay.
		myTimer = new PeriodicTimer((long)(1000 / (speedFactor * myTrackScript.getFps())));
		myTimer.onTick.add(tick);
		
		Category scripts = new Category();
		boolean turn = direction != 0 && h.getDirection() != direction;
		if (!Float.isNaN(myTargetX)) {
			// A target behind the horse also forces a turn: facing 2 with the target at smaller X,
			// or facing 1 with it at larger X.
			if (h.getDirection() == 2 && myTargetX < h.getWorldX() ||
				h.getDirection() == 1 && myTargetX > h.getWorldX())
				turn = true;
		}
		
		if (turn) {
			scripts.add(new HorseTurnScript(getHorse()));
			scripts.add(new HorseStartScript(getHorse()));
		} else if (getHorse().firstLeg == 0) {
			scripts.add(new HorseStartScript(h));
		}
		
		if (scripts.size() != 0) {
			runSubScript(scripts, onSubScriptFinish);
			return;
		}
		
		startTrack();
	}

	private void validateTimer() {
		myTimer.setTicking(isPlay());
	}
	
}
