/*
 * Lifts the horse into the air and lets it fall back to a ground line, while wing flaps push it up
 * again. On start, the script first ends any walk and sets the head if asked. Then fly subscribes
 * a timer tick that adds a downward acceleration to the horse's world Y. While airborne, the horse
 * switches between an endless walk and a stop-then-idle sequence. Stop and run requests raised by
 * ticks or by wingsFlap take effect in controlPoint, on the horse's control points. Landing below
 * myGroundY clamps the horse there and finishes the script.
 */
package yo.lib.gl.animals.horse.script;

import app.datetime.PeriodicTimer;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.gl.actor.Actor2d;
import rs.lib.script.Category;
import rs.lib.script.Script;

import yo.lib.gl.animals.horse.Horse;

public class HorseFlyScript extends HorseScript {
	private static final float GRAVITY_A = 9.8f;
	private long myLastTimer;
	private FinishCallback onSubScriptFinish =  (finished) -> fly();
	private EventListener onControlPoint = (event) -> controlPoint();
	/**
	 * Y grows downward. With myYSpeed -2 and dt 0.016, the speed becomes -1.984 and dy about
	 * -0.63, so the horse rises. Once the speed turns positive it falls, and a running horse gets
	 * a stop request.
	 */
	private EventListener tick = new EventListener<Event>() {
		@Override
		public void onEvent (Event event) {
			long now = System.currentTimeMillis();
			float dt = (float) (now - myLastTimer) / 1000;
			myLastTimer = now;
			myYSpeed += GRAVITY_A * dt * 0.1f;
			float dy = myYSpeed * dt * 20;
			Actor2d horse = getHorse();
			horse.setWorldY(horse.getWorldY() + dy);
			if(dy > 0 && myRun) {
				myStopRequest = true;
			}
			if(getHorse().getWorldY() > myGroundY) {
				getHorse().setWorldY(myGroundY);
				finish();
			}
		}
		
	};

	
	private PeriodicTimer myTimer;

	public int headDirection;
	private float myYSpeed;
	private float myGroundY;
	private boolean myStopRequest;
	private boolean myRunRequest;
	private boolean myFly;
	private boolean myRun;
	
	public HorseFlyScript(Horse horse) {
		super(horse);
		headDirection = 0;
		// A negative speed is upward, so every flight begins by rising.
		myYSpeed = -2;
		myGroundY = 0;
		myStopRequest = false;
		myRunRequest = false;
		myFly = false;
		myRun = false;
		myTimer = new PeriodicTimer(Horse.WALK_FRAME_COUNT);
	}

	
	private void controlPoint () {
		if(myStopRequest) {
			myStopRequest = false;
			stop();
		}
		if(myRunRequest) {
			myRunRequest = false;
			run();
		}
	}

	private void fly() {
		myTimer.events.addListener(tick);
		validateTimer();
		// Resetting the clock keeps the time spent in earlier sub-scripts out of the first dt.
		myLastTimer = System.currentTimeMillis();
		getHorse().onControlPoint.addListener(onControlPoint);
		myFly = true;
		run();
	}
	
	/**
	 * Only a completed stop track resets firstLeg to 0, which marks the legs as at rest.
	 */
	private FinishCallback onStopTrackFinish = (finished) -> {
		if(!finished.isComplete()) {
			return;
		}
		getHorse().firstLeg = 0;
	};
	
	private void run () {
		if(myRun) {
			return;
		}
		Category category = new Category();
		category.add(new HorseStartScript(getHorse()));
		HorseStepScript stepScript = new HorseStepScript(getHorse());
		stepScript.setFps(100);
		stepScript.setStepCount(-1);
		category.add(stepScript);
		myRun= true;
		runSubScript(category);
	}

	private void stop () {
		if(!myRun) {
			return;
		}
		Category category = new Category();
		Script stopTrackScript = getHorse().createStopTrackScript();
		stopTrackScript.onFinishCallback = onStopTrackFinish;
		category.add(stopTrackScript);
		category.add(new HorseStandIdleScript(getHorse()));
		myRun = false;
		runSubScript(category);
	}
	
	private void validateTimer () {
		myTimer.setPlay(isPlay());
	}
	
	@Override
	protected void doFinish () {
		getHorse().onControlPoint.removeListener(onControlPoint);
		myTimer.events.removeListener(tick);
		myTimer.dispose();
		myTimer = null;
	}

	@Override
	protected void doPlay (boolean isPlay) {
		if(isPlay) {
			// A fresh timestamp on resume keeps the paused time from becoming one large dt and a
			// jump in Y.
			myLastTimer = System.currentTimeMillis();
		}
		validateTimer();
	}

	@Override
	protected void doStart () {
		Category category = new Category();
		if(getHorse().firstLeg != 0) {
			category.add(new HorseStopScript(getHorse()));
		}
		// headDirection 4 means head down. The head script is added only when the wanted position
		// differs from the current one.
		if(headDirection != 0 && getHorse().headDown != (headDirection == 4)) {
			HorseHeadScript headScript = new HorseHeadScript(getHorse());
			headScript.direction = headDirection;
			category.add(headScript);
		}
		if(category.size() != 0) {
			runSubScript(category, onSubScriptFinish);
		}
		else {
			fly();
		}
	}

	public void setGroundY(float groundY) {
		myGroundY = groundY;
	}
	
	/**
	 * Ignored until fly has begun. Each flap sets the speed to -5, which is upward. A horse that
	 * is not running also gets a run request, applied at once when the actor is idle instead of
	 * waiting for a control point.
	 */
	public void wingsFlap() {
		if(!myFly) {
			return;
		}
		myYSpeed = -5.0f;
		if(myRun) {
			return;
		}
		myRunRequest = true;
		if(this.actor.isIdle()) {
			controlPoint();
		}
	}
}
