/*
 * Mounts a bike graphic onto a man's armature and keeps it in step with his speed and the scene's
 * lighting. build must be called once after construction. It switches the body to the bike
 * armature, inserts the bike just above the right leg, moves the lamp and an optional headlight
 * into the man's own coordinate space, and subscribes to tap, disposal and landscape-change
 * events. setSpeed ties the pedalling animation and the crank rotation to the man's speed, and
 * BikeRideScript reads the crank rotation each tick. Without a landscape view no headlight is
 * built and updateLight does nothing.
 */
package yo.lib.gl.town.bike;

import app.landscape4.LandscapeDelta;
import app.landscape4.SkyColorModel;

import app.math.HexUtil;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.ValueEvent;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Matrix2;
import rs.lib.mp.pixi.PixiEvent;
import rs.lib.mp.pixi.SpriteTree;

import yo.lib.gl.town.man.Boy;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManBody;
import yo.lib.mp.gl.landscape.core.LandscapeView;

public class Bike {
	private SpriteTree mySpriteTree;
	private LandscapeView myLandscapeView;
	private Man myMan;
	private DisplayObject myHeadLightMc;
	private DisplayObjectContainer myMc;
	private DisplayObject myLampMc;
	/**
	 * Scales the crank rotation speed. A Boy uses 0.95.
	 */
	public float shatunFactor = 1;
	/**
	 * Crank rotation per unit of dt in radians, derived in setSpeed and read by BikeRideScript.
	 */
	public float shatunRotationSpeed = 1;

	public Bike (SpriteTree spriteTree, LandscapeView myLandscapeView, Man myMan, DisplayObjectContainer mc) {
		mySpriteTree = spriteTree;
		this.myLandscapeView = myLandscapeView;
		this.myMan = myMan;
		this.myMc = mc;
		myLampMc = mc.getChildByNameOrNull("lamp");
	}

	public void build () {

		// A boy rides a smaller bike: the bike clip is scaled down and its crank turns a little
		// slower.
		if (myMan instanceof Boy) {
			shatunFactor = .95f;

			myMc.setScaleX(0.7214391f);
			myMc.setScaleY(0.7214391f);
		}

		ManBody body = (ManBody)myMan.getBody();
		body.selectArmature("Bike");
		body.setAnimationName("default");

		myMc.setX(0);
		myMc.setY(0);

		DisplayObject stopperMc = body.getCurrentArmature().findBone("LegRight").getDisplay();
		DisplayObjectContainer container = body.getCurrentArmature().getDisplay();
		int index = container.getChildren().indexOf(stopperMc);
		// Inserted right after the right leg's display, so the bike is drawn over that leg and
		// under children that come later.
		container.addChildAt(myMc, index + 1);

		// headlight
		DisplayObject lampMc = myMc.getChildByNameOrNull("lamp");
		// The lamp keeps its on-screen position while it moves from the bike clip to the man. Its
		// point is converted from bike-local to global to man-local in the scratch point before it
		// is reparented.
		myTempPoint.x = lampMc.getX();
		myTempPoint.y = lampMc.getY();
		Matrix2 dest = myMc.localToGlobal(myTempPoint, myTempPoint);
		dest = myMan.globalToLocal(dest, dest);
		lampMc.setX(dest.x);
		lampMc.setY(dest.y);
		myMan.addChild(lampMc);

		// light
		if (myLandscapeView != null) {
			// The headlight anchor is a fixed point in the bike clip, scaled by vectorScale and
			// converted into man space in the same way.
			myTempPoint.x = -47.5f * myMan.vectorScale;
			myTempPoint.y = -82 * myMan.vectorScale;
			dest = myMc.localToGlobal(myTempPoint, myTempPoint);
			dest = myMan.globalToLocal(dest, dest);
			DisplayObject mc = mySpriteTree.buildByKey("HeadLight");
			mc.setScaleX(myMan.vectorScale);
			mc.setScaleY(myMan.vectorScale);
			mc.setX(dest.x);
			mc.setY(dest.y);
			mc.name = "head_light";
			mc.setAlpha(0.7f);
			myMan.addChild(mc);
			myHeadLightMc = mc;
		}

		updateLight();

		// Two bell sound names, built from indices 1 and 2, become the man's tap sounds.
		myMan.tapSoundNames = new String[2];
		for (int i = 0; i < 2; i++) {
			myMan.tapSoundNames[i] = "bike_bell-" + HexUtil.padTwoDigits(i + 1);
		}

		if (myLandscapeView != null) {
			myLandscapeView.getContext().onChange.addEventListener(onLandscapeContextChange);
		}

		myMan.onDisposed.addEventListener(onManDisposed);
		myMan.onTap.addEventListener(onTap);
	}

	public DisplayObjectContainer getMc () {
		return myMc;
	}

	public void setSpeed (float v) {
		myMan.setSpeed(v);
		// Speed is divided by the man's scale and vectorScale. For example, v = 1 with both scales
		// at 1 gives a time scale of 3.81 and a crank speed of -π/180 ≈ -0.01745. With a boy's
		// clip scale of 0.7214391 and factor of 0.95, the crank speed is about -0.02298.
		float scale = 1 / myMan.getScale();
		scale /= myMan.vectorScale;

		myMan.getBody().getCurrentArmature().getAnimation().setTimeScale(3.81f * v * scale);
		shatunRotationSpeed = (float)(-v * 1 * scale / myMc.getScaleX() * shatunFactor * Math.PI / 180);
		myMan.updateXSpeed();
	}

	protected void updateLight () {
		if (myLandscapeView == null) return;

		float z = myMan.getWorldZ();
		// World Z divided by the projector scale, passed along with each color transform.
		float alpha = z / myLandscapeView.projector.scale;

		LandscapeView lv = myLandscapeView;
		SkyColorModel skyModel = lv.getContext().skyColorModel;

		if (myHeadLightMc != null) {
			// The headlight shows only while the sky model reports lights on. The lamp is then
			// tinted as a light, and otherwise as ground.
			myHeadLightMc.setVisible(skyModel.isLightOn());
			float[] colorTransform = myHeadLightMc.requestColorTransform();
			lv = myLandscapeView;
			lv.getContext().applyColorTransform(colorTransform, alpha, "light");
			myHeadLightMc.applyColorTransform();
		}

		float[] v = myLampMc.requestColorTransform();
		lv = myLandscapeView;
		lv.getContext().applyColorTransform(v, alpha, skyModel.isLightOn() ? "light" : "ground");
		myLampMc.applyColorTransform();
	}

	private EventListener onManDisposed = new EventListener<Event>() {
		public void onEvent (Event e) {
			myMan.onTap.removeEventListener(onTap);
			// Removes the subscriptions made in build once the man is disposed.
			myMan.onDisposed.removeListener(onManDisposed);
			if (myLandscapeView != null) myLandscapeView.getContext().onChange.removeEventListener(onLandscapeContextChange);
		}
	};

	private EventListener<PixiEvent> onTap = new EventListener<PixiEvent>() {
		public void onEvent (PixiEvent e) {
			float v = 0;
			// Three taps form a cycle: half, half again, then four times. For example, speed 8
			// goes to 4, then 2, then back to 8.
			if (myTapCount % 3 == 0) v = myMan.getSpeed() / 2;
			if (myTapCount % 3 == 1) v = myMan.getSpeed() / 2;
			if (myTapCount % 3 == 2) v = myMan.getSpeed() * 4;
			setSpeed(v);
			myTapCount++;
		}
	};

	private EventListener onLandscapeContextChange = new EventListener<Event>() {
		@Override
		public void onEvent (Event e) {
			DeltaEvent ve = (DeltaEvent) e;
			LandscapeDelta delta = (LandscapeDelta)ve.delta;
			// Lighting is refreshed only on a full update or a light change.
			if (delta.all || delta.lightChanged) {
				updateLight();
			}
		}
	};

	/**
	 * Scratch point reused in place for the coordinate conversions in build.
	 */
	private Matrix2 myTempPoint = new Matrix2();
	private int myTapCount = 0;
}
