/*
 * Runs a man while he sits at a cafe chair, driving a sit armature with drink and toast animations
 * and timed decisions to leave. Countdown timers in milliseconds run from doTick, each holding -1
 * while off. Leaving is asked for either by the stay timer, drawn from the cafe's stayRange, or by
 * a leaving timer armed when the cafe closes or the weather turns bad. Either one sets
 * myExitPending, and the man goes only once he is not mid-drink, by starting a ManRouteScript.
 * Listeners added in doStart are removed in doFinish, which also clears the chair's man field.
 */
package yo.lib.gl.town.cafe;

import dragonBones.Armature;
import dragonBones.animation.Animation;
import dragonBones.events.AnimationEvent;

import app.config2.FloatRange;
import app.device2.Assertions;
import app.landscape4.LandscapeDelta;
import app.random.RandomUtils;

import java.util.ArrayList;

import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.ValueEvent;
import rs.lib.mp.pixi.PixiEvent;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManRouteScript;
import yo.lib.gl.town.man.ManScript;
import yo.lib.gl.town.street.WelriVex;
import yo.lib.gl.town.street.StreetLocation;

public class ManCafeScript extends ManScript {
	/**
	 * All ranges are milliseconds: the next sip comes after 5 to 60 s, the cup is lowered after 2
	 * to 4 s, the next toast is tried after 5 to 60 s, and leaving in bad conditions is delayed by
	 * 2 to 10 s.
	 */
	private static final FloatRange DRINK_UP_RANGE = new FloatRange(5000f, 60000f);
	private static final FloatRange DRINK_DOWN_RANGE = new FloatRange(2000f, 4000f);
	private static final FloatRange TOAST_RANGE = new FloatRange(5000f, 60000f);
	private static final FloatRange LEAVING_RANGE = new FloatRange(2000f, 10000f);
	private CafeChairLocation myLocation;
	private Armature mySitArmature;
	private long myDrinkUpTimer;
	private long myDrinkDownTimer;
	private boolean myIsDrinking;
	private long myToastTimer;
	private long myExitTimer;
	private long myLeavingTimer;
	private boolean myExitPending;
	private EventListener<Event> onCafeOpenChange = event -> updateLeaving();
	
	/**
	 * Only full or weather changes matter here; openness changes arrive through onCafeOpenChange.
	 */
	private EventListener<Event> onLandscapeContextChange = event -> {
		LandscapeDelta context = (LandscapeDelta) ((DeltaEvent) event).delta;
		if (context.all || context.weatherChanged) updateLeaving();
	};
	
	/**
	 * myIsDrinking is cleared only when the drinkDown animation completes, so a sip blocks toasts
	 * and leaving until the cup is down.
	 */
	private EventListener<Event> onAnimationComplete = new EventListener<Event>() {@Override public void onEvent(Event event) {
		AnimationEvent animationEvent = (AnimationEvent)event;
		if (myIsDrinking && Assertions.areEqual(animationEvent.getAnimationName(), "drinkDown")) {
			myIsDrinking = false;
		}
	}};
	
	public ManCafeScript(Man man) {
		this(man, null);
	}
	
	/**
	 * location may be null; then no stay timer, toast timer or cafe listener is set up, and taps
	 * and exits do nothing.
	 */
	public ManCafeScript(Man man, CafeChairLocation location) {
		super(man);
		myDrinkUpTimer = -1;
		myDrinkDownTimer = -1;
		myIsDrinking = false;
		myToastTimer = -1;
		myExitTimer = -1;
		myLeavingTimer = -1;
		myExitPending = false;
		myLocation = location;
	}
	
	/**
	 * A toast needs a table with at least two men and a man who is not mid-drink.
	 */
	private boolean canToast() {
		if (myLocation.table == null) return false;
		if (myLocation.table.findMenCount() < 2) return false;
		if (myIsDrinking) return false;
		return true;
	}
	
	private void drinkDown() {
		Animation animation = myMan.getManBody().getCurrentArmature().getAnimation();
		animation.setTimeScale(1f);
		animation.gotoAndPlay("drinkDown", 1);
		scheduleDrinkUp();
	}
	
	/**
	 * A sip already in progress only pushes the next sip back, instead of restarting the
	 * animation.
	 */
	private void drinkUp() {
		if (myIsDrinking) {
			scheduleDrinkUp();
			return;
		}
		myIsDrinking = true;
		Animation animation = myMan.getManBody().getCurrentArmature().getAnimation();
		animation.setTimeScale(1f);
		animation.gotoAndPlay("drinkUp", 1);
		scheduleDrinkDown();
	}
	
	private void exitCafe() {
		CafeChairLocation chair = myLocation;
		if (chair == null) {
			return;
		}
		WelriVex welriVex = myMan.getWelriVex();
		// The route starts at the chair and ends at a destination the men controller picks for
		// this man.
		StreetLocation destination = welriVex.getMenController().randomiseRouteFinish(myMan, chair);
		ArrayList<StreetLocation> route = welriVex.getMenController().randomiseRoute(chair, destination);
		ManRouteScript script = new ManRouteScript(myMan, route);
		myMan.runScript(script);
	}
	
	private void scheduleDrinkDown() {
		myDrinkDownTimer = (long) RandomUtils.randomFloatInRange(DRINK_DOWN_RANGE);
	}
	
	private void scheduleDrinkUp() {
		myDrinkUpTimer = (long) RandomUtils.randomFloatInRange(DRINK_UP_RANGE);
	}

	private void scheduleToast() {
		myToastTimer = (long) RandomUtils.randomFloatInRange(TOAST_RANGE);
	}

	private void toast() {
		if (!this.canToast()) return;
		CafeTable table = myLocation.table;
		if (table == null) return;
		table.requestToast(myMan);
		this.drinkUp();
	}
	
	/**
	 * A running leaving timer means the man is set to leave. For example, the cafe closes while
	 * the timer is off, so stay goes from true to false and a 2 to 10 s timer is armed; if the
	 * cafe reopens before it fires, the timer is cleared and he stays.
	 */
	private void updateLeaving() {
		CafeChairLocation chair = myLocation;
		if (chair == null) return;
		boolean oldStay = myLeavingTimer == -1;
		boolean newStay = myLocation.cafe.isOpen() && myLocation.cafe.isGoodWeather();
		if (newStay == oldStay) return;
		if (newStay) {
			myLeavingTimer = -1;
			return;
		}
		myLeavingTimer = (long) RandomUtils.randomFloatInRange(LEAVING_RANGE);
	}
	
	@Override
	protected void doFinish() {
		CafeChairLocation chair = myLocation;
		if (chair != null) {
			chair.man = null;
		}
		// Needs doStart to have run first, since mySitArmature is set there.
		mySitArmature.removeEventListener("complete", onAnimationComplete);
		chair = myLocation;
		if (chair != null) {
			chair.cafe.onOpenChange.remove(onCafeOpenChange);
		}
		myMan.getContext().onChange.remove(onLandscapeContextChange);
		mySitArmature = null;
	}
	
	@Override
	protected void doStart() {
		if (myLocation != null) {
			myLocation.man = myMan;
		}
		myMan.setCanDragUp(false);
		mySitArmature = myMan.getBody().selectArmature("Sit");
		mySitArmature.getAnimation().gotoAndStop("drinkUp");
		mySitArmature.addEventListener("complete", onAnimationComplete);
		myMan.getBody().setPlay(true);
		WelriVex welriVex = myMan.getWelriVex();
		// Guarded so that a man already among the street's actors is not added again.
		if (!welriVex.haveActor(myMan)) {
			welriVex.addActor(myMan);
		}
		if (myLocation != null) {
			myExitTimer = (long) RandomUtils.randomFloatInRange(myLocation.cafe.stayRange);
		}
		myMan.getContext().onChange.add(onLandscapeContextChange);
		if (myLocation != null) {
			myLocation.cafe.onOpenChange.add(onCafeOpenChange);
			this.scheduleToast();
		}
		myMan.getBody().getCurrentArmature().getAnimation().stop();
		this.scheduleDrinkUp();
	}
	
	@Override
	protected void doTap(PixiEvent event) {
		this.exitCafe();
	}
	
	@Override
	protected void doTick(long deltaMillis) {
		if (myDrinkUpTimer != -1) {
			myDrinkUpTimer -= deltaMillis;
			if (myDrinkUpTimer < 0) {
				myDrinkUpTimer = -1;
				drinkUp();
			}
		}
		if (myDrinkDownTimer != -1) {
			myDrinkDownTimer -= deltaMillis;
			if (myDrinkDownTimer < 0) {
				myDrinkDownTimer = -1;
				drinkDown();
			}
		}
		if (myToastTimer != -1) {
			myToastTimer -= deltaMillis;
			if (myToastTimer < 0) {
				myToastTimer = -1;
				toast();
				// Rescheduled even when the toast was refused, so toasts keep being tried. The first
				// toast timer is armed in doStart when the man has a chair.
				scheduleToast();
			}
		}
		if (myExitTimer != -1) {
			myExitTimer -= deltaMillis;
			if (myExitTimer < 0) {
				myExitTimer = -1;
				myExitPending = true;
			}
		}
		if (myLeavingTimer != -1) {
			myLeavingTimer -= deltaMillis;
			if (myLeavingTimer < 0) {
				myLeavingTimer = -1;
				myExitPending = true;
			}
		}
		// The exit waits for the sip to end and for the man to still have a street; the pending
		// flag stays set, so this check repeats each tick until both hold.
		if (myExitPending && !myIsDrinking && myMan.getWelriVex() != null) {
			this.exitCafe();
		}
	}
	
	/**
	 * Entry point for a toast started from elsewhere; the man joins in by sipping if he can toast.
	 */
	public void requestToast() {
		if (!canToast()) return;
		drinkUp();
	}
	
}
