/*
 * Drives one man through a bench visit. He either sits at once or stands briefly and then sits,
 * changes posture now and then, and leaves when a random timeout expires, when bench conditions
 * stay bad, or when he is tapped. Each phase is a countdown field that doTick decrements by dt,
 * and -1 means the countdown is inactive. Leaving takes two steps: requestStandExit turns him to
 * face front and starts a short stand delay, after which requestExit flags the finish. The finish
 * runs once the man has a WelriVex. Finishing notifies the bench's exit handler unless the script
 * was cancelled, and it always releases the seat.
 */
package yo.lib.gl.town.bench;

import app.config2.IntRange;

import app.landscape4.LandscapeDelta;

import app.gl.PerspectiveHelper;
import app.random.RandomUtils;

import rs.lib.gl.dragonBones.ArmatureContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.ValueEvent;
import rs.lib.mp.pixi.PixiEvent;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManBody;
import yo.lib.gl.town.man.ManScript;
import yo.lib.gl.town.street.WelriVex;

public class ManBenchScript extends ManScript {
	/**
	 * Ranges are in the same time units as dt. EXIT_STAND_RANGE always yields 200.
	 */
	private static final IntRange
		ENOUGH_RANGE = new IntRange(10000, 60000),
		TIMEOUT_RANGE = new IntRange(10000, 60000),
		CHANGE_POSTURE_RANGE = new IntRange(5000, 20000),
		EXIT_STAND_RANGE = new IntRange(200, 200);

	/**
	 * Set before start to skip the standing pause and sit immediately.
	 */
	public boolean startSitting;

	private BenchPart myBench;
	private BenchSeat mySeat;
	private long myStandTimer;
	private long myTimeoutTimer;
	private long myEnoughTimer;
	private long myChangePostureTimer;
	private boolean myExitPending;
	private float myExitStandTimer;

	public ManBenchScript (BenchPart bench, BenchSeat seat) {
		super(seat.man);

		startSitting = false;
		myStandTimer = -1L;
		myTimeoutTimer = -1L;
		myEnoughTimer = -1L;
		myChangePostureTimer = -1L;
		myExitPending = false;
		myExitStandTimer = -1;
		mySeat = seat;
		myBench = bench;
	}

	private void changePosture () {

		ManBody body = myMan.getManBody();
		// A man reading a newspaper keeps his current posture.
		if (body.newspaper) return;

		body.randomiseSitPosture(false);
	}

	private void requestExit () {
		myExitPending = true;
	}

	private void requestStandExit () {
		// Stopping posture changes keeps the sitting pose from returning while he stands. A later
		// call restarts the 200 delay.
		if (myChangePostureTimer != -1) myChangePostureTimer = -1;
		myMan.setWorldY(0);
		myMan.getManBody().selectArmature("Front");
		myExitStandTimer = RandomUtils.randomIntInRange(EXIT_STAND_RANGE);
	}

	private void sit () {
		Man man = getMan();
		man.setCanDragUp(false);
		ManBody body = man.getManBody();
		body.randomiseSitPosture(Math.random() < 0.5);
		man.setWorldX(mySeat.getX());
		PerspectiveHelper projector = man.getProjector();
		// World Y is found by projecting the bench's seat screen Y back at the bench depth, so the
		// man lands on the seat line whatever the perspective.
		man.setWorldY(projector.projectBack(myBench.seatScreenY, myBench.z));
		man.setWorldZ(myBench.z);
		man.setDirection(4);
		myTimeoutTimer = RandomUtils.randomIntInRange(TIMEOUT_RANGE);
		myChangePostureTimer = RandomUtils.randomIntInRange(CHANGE_POSTURE_RANGE);
		// Checked at sitting time, so bad conditions start the countdown to leave right away.
		updateEnough();
	}

	private void stand () {
		Man man = getMan();
		ArmatureContainer body = man.getManBody();
		body.selectArmature("Front");
		body.getCurrentArmature().getAnimation().gotoAndStop("default");
		// He stands facing front for 250, and then doTick calls sit.
		myStandTimer = 250;
	}

	private void updateEnough () {
		boolean enough = myBench.isGoodCondition();
		// Returns early when nothing changes: good conditions with no countdown, or bad conditions
		// with a countdown already running. So bad conditions start a single 10000–60000
		// countdown, good conditions cancel it, and a running countdown is never restarted here.
		if (enough == (myEnoughTimer == -1)) return;

		if (enough) {
			myEnoughTimer = -1;
		} else {
			myEnoughTimer = RandomUtils.randomIntInRange(ENOUGH_RANGE);
		}
	}

	@Override
	protected void doFinish () {
		myMan.setCanDragUp(true);
		myMan.getContext().onChange.removeEventListener(onLandscapeContextChange);
		// A cancelled script skips the exit handler but still releases the seat.
		if (!isCancelled) {
			if (myBench.exitHandler != null) myBench.exitHandler.onExit(mySeat, myMan);
		}
		myBench.releaseSeat(mySeat);
	}

	@Override
	protected void doStart () {
		mySeat.occupied = true;
		Man man = getMan();
		man.getContext().onChange.addEventListener(onLandscapeContextChange);
		if (startSitting) {
			sit();
		} else {
			stand();
		}

		WelriVex sl = man.getWelriVex();
		if (!sl.haveActor(man)) sl.addActor(man);
	}

	@Override
	protected void doTap (PixiEvent e) {
		requestStandExit();
	}

	@Override
	protected void doTick (long dt) {

		if (myStandTimer != -1) {
			myStandTimer -= dt;
			if (myStandTimer < 0) {
				myStandTimer = -1;
				sit();
			}
		}

		if (myTimeoutTimer != -1) {
			myTimeoutTimer -= dt;
			if (myTimeoutTimer < 0) {
				myTimeoutTimer = -1;
				requestStandExit();
			}
		}

		if (myEnoughTimer != -1) {
			myEnoughTimer -= dt;
			if (myEnoughTimer < 0) {
				myEnoughTimer = -1;
				requestStandExit();
			}
		}

		if (myExitStandTimer != -1) {
			myExitStandTimer -= dt;
			if (myExitStandTimer < 0) {
				myExitStandTimer = -1;
				requestExit();
			}
		}

		if (myChangePostureTimer != -1) {
			myChangePostureTimer -= dt;
			if (myChangePostureTimer < 0) {
				// The posture timer repeats: each time it fires, it is rearmed with a new random
				// delay.
				myChangePostureTimer = RandomUtils.randomIntInRange(CHANGE_POSTURE_RANGE);
				changePosture();
			}
		}

		if (myExitPending) {
			// The exit stays pending across ticks until the man has a WelriVex.
			if (myMan.getWelriVex() != null) {
				myExitPending = false;
				finish();
			}
		}
	}

	private EventListener onLandscapeContextChange = new EventListener<Event>() {
		@Override
		public void onEvent (Event e) {
			DeltaEvent ve = (DeltaEvent) e;
			LandscapeDelta delta = (LandscapeDelta)ve.delta;
			// Bench conditions are re-evaluated only on a full landscape update or a weather
			// change.
			if (delta.all || delta.weatherChanged) {
				updateEnough();
			}
		}
	};
}
