/*
 * Controls one animated horse in a walking area of the landscape: it puts the horse into the
 * part's container, plays its sounds, reacts to taps and drives it through walk, browse, turn and
 * fly scripts. The host calls doStart first, because it creates the sound controller and timers
 * that doAttach, doDetach, doPlay and doDispose use. While the horse is attached, each
 * control-point event from it checks its screen position against the area borders and either turns
 * it back or hands it to the host to exit. A one-shot timer walks the horse out after a random 10
 * to 15 minutes, and a second one clears the tap count 5 seconds after the last tap.
 */
package yo.lib.gl.stage.landscape.parts.horse;

import app.config2.DebugFlags;
import app.config2.RotationUtils;
import app.datetime.PeriodicTimer;
import app.display.TapListener;
import display.TargetAnchor;
import app.landscape4.LandscapeDelta;
import app.config2.Log2;
import app.random.RandomUtils;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Matrix2;
import rs.lib.mp.pixi.PixiEvent;
import rs.lib.mp.pixi.Rectangle;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.pixi.SubTextureMovieClip;
import rs.lib.script.Script;
import rs.lib.script.ScriptSequence;

import sound.SoundEngine;

import yo.lib.gl.animals.horse.Horse;
import yo.lib.gl.animals.horse.script.HorseBrowseScriptAlpha;
import yo.lib.gl.animals.horse.script.HorseFlyScript;
import yo.lib.gl.animals.horse.script.HorseHeadScript;
import yo.lib.gl.animals.horse.script.HorseStandIdleScript;
import yo.lib.gl.animals.horse.script.HorseTurnScript;
import yo.lib.gl.animals.horse.script.HorseWalkScript;
import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.sound.HorseSoundController;

public class WalkingHorsePart extends LandscapePart {
	private WalkingHorsesPart myHost;
	private HorseWalkingArea myArea;
	private Horse myHorse;
	private HorseTurnScript myTurnScript;
	private PeriodicTimer myExitTimer;
	private HorseFlyScript myFlyScript;
	private float myStartFlyY;
	private int myPressCount;
	private PeriodicTimer myResetPressCountTimer;
	private TapListener myTapListener = new TapListener();
	private String horseName = "Millie";
	private int myColor = 0xffffff;
	private float myDistanceScale = 1;
	private HorseSoundController mySoundController;
	private int myDisposeCount = 0;
	private Matrix2 myTempPoint = new Matrix2();
	/**
	 * Read by walkIn only when DebugFlags.enabled is set and the area has a left entrance; it
	 * forces direction 2 with a shift of 500.
	 */
	public static Boolean DEBUG_WALK_IN = false;
	/**
	 * Runs when the idle stance started by the first tap ends, returning the horse to browsing
	 * unless that script was cancelled.
	 */
	private Script.FinishListener onStandIdleFinish = (c) -> {
		if (c.isCancelled) {
			return;
		}
		browse();
	};

	public WalkingHorsePart(WalkingHorsesPart host, HorseWalkingArea area, int horseType, SubTextureMovieClip[] textureAtlas) {
		this(host, area, horseType, textureAtlas, null);
	}

	public WalkingHorsePart(WalkingHorsesPart host, HorseWalkingArea area, int horseType, SubTextureMovieClip[] textureAtlas, String horseName) {
		this(host, area, horseType, textureAtlas, horseName, null);
	}

	/**
	 * The distance of 1000 is what updateLight passes when colouring the horse like the ground;
	 * the horse is created here but is scaled, given a hit box and made tappable only in doStart.
	 */
	public WalkingHorsePart(WalkingHorsesPart host, HorseWalkingArea area, int horseType, SubTextureMovieClip[] textureAtlas, String horseName, String color) {
		super(horseName, color);
		this.myHost = host;
		this.myArea = area;
		setDistance(1000);
		myHorse = new Horse(horseType, textureAtlas);
		myHorse.name = "horse";
	}

	/**
	 * addHorse attaches the horse through this anchor, which gives it a parent and so makes
	 * haveHorse true.
	 */
	protected TargetAnchor doRandomiseTargetAndAnchor() {
		TargetAnchor targetAnchor = new TargetAnchor();
		// set container to the targetAndAnchor container
		DisplayObjectContainer container = this.getContainer();
		targetAnchor.container = container;
		return targetAnchor;
	}

	@Override
	protected void doStart() {
		SoundEngine soundManager = (SoundEngine)getSoundManager();
		mySoundController = new HorseSoundController(soundManager, myHorse.getRole());
		// Maps the horse's screen x across the view width to a pan of -1 to 1: x 0 gives -1, half
		// the width gives 0, the full width gives 1.
		mySoundController.providePan = () -> ((myHorse.getScreenX() / getView().getWidth()) * 2 - 1);
		myHorse.setScale(myDistanceScale * getVectorScale());
		myHorse.vectorScale = getVectorScale();
		// The hit box is a square of 50 vector units centred on the horse's origin; with vector
		// scale 2 the side is 100 and the box spans -50 to 50.
		float side = myHorse.vectorScale * 50;
		myHorse.hitRect = new Rectangle(-side/2, -side/2, side, side);

		// Both timers tick once; scheduleExit replaces the exit delay before each start.
		myExitTimer = new PeriodicTimer(1000, 1);
		myExitTimer.onTick.add(tickExit);
		myResetPressCountTimer = new PeriodicTimer(5000, 1);
		myResetPressCountTimer.onTick.add(tickResetPressCount);

		myTapListener.attach(myHorse, onTap);
		myHorse.setInteractive(true);
	}


	@Override
	protected void doDispose() {
		// The count is only written to the log, and only when detaching the tap listener throws;
		// in that case the method returns before the sound controller, the timer listeners and the
		// horse are disposed.
		myDisposeCount++;
		if (isStarted) {
			try {
				myTapListener.detach();
			}
			catch (Exception e) {
				Log2.error("myIsStarted=" + isStarted + ", " + "myResetPressCountTimer=" + myResetPressCountTimer +
						", myDisposeCount=" + myDisposeCount);
				return;
			}

			mySoundController.dispose();
			mySoundController = null;

			myExitTimer.onTick.remove(tickExit);
			myResetPressCountTimer.onTick.remove(tickResetPressCount);
		}
		myHorse.dispose();
	}

	@Override
	protected void doAttach() {
		// addHorse does nothing if the horse already has a parent; the play state is synced before
		// sound starts, and each attach starts a fresh exit countdown.
		addHorse();
		myHorse.setPlay(isPlay());
		mySoundController.setPlay(isPlay());
		mySoundController.start();
		scheduleExit();
	}

	@Override
	protected void doDetach() {
		// Stopping the timer first keeps tickExit from starting walkOut while the horse is off
		// stage.
		myExitTimer.stop();
		removeHorse();
	}

	@Override
	protected void doPlay(boolean play) {
		myHorse.setPlay(play);
		mySoundController.setPlay(play);
		// Pausing stops the exit countdown; resuming starts a new random delay, but not while
		// flying, since onFlyScriptFinish schedules its own, and not when no horse is attached.
		if (!play) {
			myExitTimer.stop();
		} else if (haveHorse() && myFlyScript == null) {
			scheduleExit();
		}
	}

	@Override
	protected void doLandscapeContextChange(LandscapeDelta delta) {
		if (delta.all
				||
				delta.momentDelta != null) {
			update();
		} else if (delta.lightChanged) {
			updateLight();
		}
	}

	private void update() {
		updateLife();
		updateLight();
	}

	private void updateLight() {
		// The stage's shared array is passed to the context with this part's distance, the ground
		// layer and myColor, and the same array is then handed to the horse.
		float[] cf = Stage.Companion.getInstance().getV();
		context.applyColorTransform(cf, getDistance(), "ground", myColor);
		myHorse.setColorTransform(cf);
	}

	private void updateLife() {
		if (needSendAway()) {
			if (!haveHorse()) {
				return;
			}
			walkOut();
		}
	}

	private boolean needSendAway() {
		return false;
	}

	private void removeHorse() {
		if (!haveHorse()) {
			return;
		}
		myHorse.onControlPoint.removeListener(onHorseControlPoint);
		// Removing a horse that was already disposed throws rather than touching the container.
		if(myHorse.isDisposed()) throw new RuntimeException("Horse is already disposed");
		this.getContainer().removeChild(myHorse);
	}

	private void addHorse() {
		if (haveHorse()) {
			return;
		}
		// Name and tint are reset on every attach; a role 0 horse gets the alternate name and the
		// brown tint 0xbf9260 while the moment's astro state is below the horizon, and updateLight
		// below applies the tint.
		horseName = "Millie";
		myColor = 0xffffff;
		if (myHorse.getRole() == 0) {
			if (context.getMomentModel().getAstro().isBelowHorizon()) {
				horseName = "Billy";
				myColor = 0xbf9260;
			}
		}
		TargetAnchor targetAndAnchor = doRandomiseTargetAndAnchor();
		targetAndAnchor.attachTo(myHorse);
		myHorse.onControlPoint.add(onHorseControlPoint);
		updateLight();
	}

	private void exit() {
		myHost.onExit(this);
	}

	private boolean haveHorse() {
		// Whether the horse is present is judged by its display parent, not by a flag.
		return myHorse.parent != null;
	}

	public HorseWalkingArea getArea() {
		return myArea;
	}

	public Horse getHorse() {
		return myHorse;
	}

	private void scheduleExit() {
		// A whole number of minutes, so for example 12 gives 720000 ms; reset before start makes
		// the countdown begin from zero.
		float minutes = RandomUtils.randomIntBetween(10, 15);
		myExitTimer.setDelay((long)(minutes * 60 * 1000));
		myExitTimer.reset();
		myExitTimer.start();
	}

	private TapListener.TapHandler onTap = new TapListener.TapHandler() {

		@Override
		public void handle(PixiEvent event) {
			// Marking the event consumed keeps the tap to this horse; role 0 neighs with a 5%
			// chance and otherwise snorts, role 1 moos, and any other role leaves the sound null.
			event.consumed = true;
			String sound = null;
			if (myHorse.getRole() == 0) {
				if (Math.random() < 0.05) {
					sound = RandomUtils.randomElement(HorseSoundController.NEIGH);
				} else {
					sound = RandomUtils.randomElement(HorseSoundController.SNORT);
				}
			} else if (myHorse.getRole() == 1) {
				sound = RandomUtils.randomElement(HorseSoundController.MOO);
			}
			mySoundController.startSound(sound);
			// Each tap restarts the 5 s window that tickResetPressCount closes by zeroing the
			// count.
			myResetPressCountTimer.reset();
			myResetPressCountTimer.start();
			myPressCount++;
			// The third tap inside the window, or any tap while flying, leads to onPressFly; the
			// first tap starts an 8 s idle with head direction 3, and the second only plays a
			// sound.
			if (myPressCount > 2 || myFlyScript != null) {
				onPressFly();
				return;
			}
			if (myPressCount == 1) {
				HorseStandIdleScript s = new HorseStandIdleScript(myHorse);
				s.headDirection = 3;
				s.delay = 8000;
				s.onFinishCallback = onStandIdleFinish;
				myHorse.runNextScript(s);
			}

		}
	};

	public void browse() {
		HorseBrowseScriptAlpha script = new HorseBrowseScriptAlpha(myHorse);
		myHorse.runNextScript(script);
	}

	private void onPressFly() {
		if (myFlyScript != null) {
			myFlyScript.wingsFlap();
			return;
		}
		// The ground y is the horse's current world y; the exit timer stays stopped while airborne
		// and is restarted by onFlyScriptFinish, and taps during flight only flap the wings.
		myFlyScript = new HorseFlyScript(myHorse);
		myFlyScript.headDirection = 3;
		myStartFlyY = myHorse.getWorldY();
		myFlyScript.setGroundY(myHorse.getWorldY());
		myFlyScript.onFinishCallback = onFlyScriptFinish;
		myHorse.runNextScript(myFlyScript);
		myExitTimer.stop();
	}

	private void turn() {
		// Only one turn runs at a time; onTurnFinish clears the field only when the finished
		// script is still the current one, so a cancelled old turn does not clear the new one.
		if (myTurnScript != null) {
			myTurnScript.cancel();
		}
		myTurnScript = new HorseTurnScript(myHorse);
		myTurnScript.onFinishCallback = onTurnFinish;
		myHorse.runNextScript(myTurnScript);
	}

	private EventListener<Event> tickExit =  (b) -> walkOut();

	private EventListener<Event> tickResetPressCount = new EventListener<Event>() {

		@Override
		public void onEvent(Event b) {
			myPressCount = 0;
		}
	};

	private Script.FinishListener onFlyScriptFinish = new Script.FinishListener() {

		@Override
		public void onEvent(Script context) {
			// A cancelled flight leaves myFlyScript set, so border checks stay skipped and taps
			// keep flapping.
			if (context.isCancelled) {
				return;
			}
			myFlyScript = null;
			myPressCount = 0;
			browse();
			scheduleExit();
		}
	};

	private Script.FinishListener onTurnFinish = new Script.FinishListener() {

		@Override
		public void onEvent(Script context) {

			if (context == myTurnScript) {
				myTurnScript = null;
			}
			if (context.isCancelled) {
				return;
			}
			browse();
		}
	};

	private EventListener<Event> onHorseControlPoint = new EventListener<Event>() {

		@Override
		public void onEvent(Event context) {
			// The turn margin equals the hit box side, so the horse turns one box width before the
			// border.
			float turnDistance = myHorse.vectorScale * 50;
			if (myFlyScript != null) {
				return;
			}
			if (myTurnScript != null) {
				return;
			}
			// Direction 1 moves left. With leftBorder 100 and both scales 2, the horse exits once
			// screen x is at most (100 - 50) * 2 = 100, or without a left entrance it turns once
			// screen x is below 300.
			if (myHorse.getDirection() == 1) {
				if (myArea.leftEntrance) {
					if (myHorse.getScreenX() <= (myArea.leftBorder - (myHorse.vectorScale * 50 / 2)) * getVectorScale()) {
						exit();
						return;
					}
				} else if (myHorse.getScreenX() - turnDistance < myArea.leftBorder * getVectorScale()) {
					// change the direction
					turn();
				}
			} else {
				// Mirror of the left case for direction 2, using rightBorder with the half box
				// added.
				if (myArea.rightEntrance) {
					if (myHorse.getScreenX() >= (myArea.rightBorder + (myHorse.vectorScale * 50 / 2)) * getVectorScale()) {
						exit();
						return;
					}
				} else if (myHorse.getScreenX() + turnDistance > myArea.rightBorder * getVectorScale()) {
					// change the direction
					turn();
				}
			}
		}
	};

	public void setColor(int value) {
		myColor = value;
	}

	public String getHorseName() {
		return horseName;
	}

	public float getDistanceScale() {
		return myDistanceScale;
	}

	public void setDistanceScale(float value) {
		myDistanceScale = value;
	}

	public void setHorseName(String value) {
		horseName = value;
	}

	public void randomisePositionDirection() {
		if (myHorse == null) {
			return;
		}
		// A horse facing left (1) is placed in the right half and one facing right in the left
		// half, so it has room ahead; with borders 0 to 400 and facing left, x falls between 200
		// and 400 before scaling.
		boolean left = Math.random() < 0.5;
		myHorse.setDirection(left ? 1 : 2);
		myHorse.headDown = true;
		float x;
		if (left) {
			x = RandomUtils.randomFloatBetween(myArea.leftBorder + (myArea.rightBorder - myArea.leftBorder) / 2, myArea.rightBorder);
		} else {
			x = RandomUtils.randomFloatBetween(myArea.leftBorder, myArea.leftBorder + (myArea.rightBorder - myArea.leftBorder) / 2);
		}
		myHorse.setWorldX(x * getVectorScale());
	}

	private int randomiseEntrance() {
		return (Math.random() < 0.5) ? 1 : 2;
	}

	// allow other parts to call walkIn
	void walkIn() {
		// Without a left entrance the horse walks left from the right side, and without a right
		// entrance it walks right from the left; with both, the direction is opposite a random
		// entrance.
		int direction;
		if (!myArea.leftEntrance) {
			direction = 1;
		} else if (!myArea.rightEntrance) {
			direction = 2;
		} else {
			direction = RotationUtils.getOpposite(randomiseEntrance());
		}
		if (direction == 0) {
			Log2.warning("WalkingHorsePart.walkIn(), no entrance");
			return;
		}

		float xShift = (float)(Math.random() * 100);
		
		if(DebugFlags.enabled && DEBUG_WALK_IN && myArea.leftEntrance){
			xShift = 500;
			direction = 2;
		}

		float beginningX;
		float endX;
		myHorse.setDirection(direction);
		if (direction == 2) {
			// Converts the stage origin into container coordinates to find the visible left edge.
			myTempPoint.set(0, 0);
			landscape.getStage().localToGlobal(myTempPoint, myTempPoint);
			DisplayObjectContainer container1 = this.getContainer();
			container1.globalToLocal(myTempPoint, myTempPoint);
			float screenX = myTempPoint.x;
			// Starts at whichever is further right: 25 units left of the area or 25 units left of
			// the visible edge; with leftBorder 100, scale 2 and the edge at 300 this is max(150,
			// 250) = 250, and xShift 40 gives endX 330.
			beginningX = Math.max(((myArea.leftBorder - 25) * getVectorScale()), screenX - getVectorScale() * 25);
			endX = beginningX + xShift * getVectorScale();
		} else {
			// Same conversion for the stage's right edge; the start is the nearer of 25 units
			// beyond the right border or beyond that edge.
			myTempPoint.set(landscape.getStage().getWidth(), 0);
			landscape.getStage().localToGlobal(myTempPoint, myTempPoint);
			DisplayObjectContainer container = this.getContainer();
			container.globalToLocal(myTempPoint, myTempPoint);
			float screenX = myTempPoint.x;
			beginningX = Math.min(((myArea.rightBorder + 25) * getVectorScale()), screenX + getVectorScale() * 25);
			endX = beginningX - xShift * getVectorScale();
		}
		myHorse.setScreenX(beginningX);

		myHorse.headDown = false;
		// Walks to endX, then browses; scheduleExit starts the exit countdown.
		ScriptSequence seq = new ScriptSequence();
		Script s;
		s = new HorseWalkScript(myHorse);
		((HorseWalkScript)s).setTargetScreenX(endX);
		seq.add(s);
		s = new HorseBrowseScriptAlpha(myHorse);
		seq.add(s);
		myHorse.runScript(seq);
		scheduleExit();
	}

	public void walkOut() {
		int direction;
		// Picks the exit side from the open entrances, randomly when both are open.
		if (myArea.leftEntrance && myArea.rightEntrance) {
			direction = randomiseEntrance();
		} else if (myArea.leftEntrance) {
			direction = 1;
		} else if (myArea.rightEntrance) {
			direction = 2;
		} else {
			direction = 0;
		}
		if (direction == 0) {
			Log2.warning("WalkingHorsePart.walkOut(), no entrance");
			return;
		}

		ScriptSequence seq = new ScriptSequence();
		Script s;
		s = new HorseHeadScript(myHorse);
		((HorseHeadScript)s).direction = 4;
		seq.add(s);
		s = new HorseWalkScript(myHorse);
		float a;
		if (direction == 1) {
			// The target lies one unit past the exit threshold used in onHorseControlPoint; with
			// leftBorder 100 and scales 2, a = 49, so the target is 98 against a threshold of 100,
			// and exit fires before the walk ends.
			a = myArea.leftBorder - myHorse.vectorScale * 50 / 2 - 1;
		} else {
			a = myArea.rightBorder + myHorse.vectorScale * 50 / 2 + 1;
		}
		((HorseWalkScript)s).setTargetX(a * getVectorScale());
		seq.add(s);
		myHorse.runNextScript(s);
	}
}

/* vim: set ts=4 sw=4 noexpandtab: */
