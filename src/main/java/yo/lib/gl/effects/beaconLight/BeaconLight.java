/*
 * Draws a rotating beacon as a lamp quad and a ray quad in one non-interactive container, with a
 * BeaconRay reshaping the ray quad from the current angle. Each tick advances the angle, derives
 * the lamp's alpha from it and calls updateLight. updateLight passes ctv, that alpha and the
 * stage's main colour transform to ColorUtils.applyAlpha, then gives the main transform to the
 * lamp and ctv to the ray.
 */
package yo.lib.gl.effects.beaconLight;

import app.config2.Log2;

import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.pixi.TextureQuad;

public class BeaconLight extends DisplayObjectContainer {
	public static final String LAMP_ID = "BeaconLight_Lamp";
	public static final String RAY_ID = "BeaconLight_Ray";
	private float myAngle = 0;
	private float myAngleDelta = 1.7f;
	private TextureQuad myRayImage;
	private TextureQuad myLampImage;
	private BeaconRay myRayLight;
	/**
	 * Public colour transform given to the ray quad; after editing it, call ctvUpdated to reapply
	 * it.
	 */
	public float[] ctv = ColorUtils.createColorTransform();
	private float myLampAlpha = 1;

	public BeaconLight(TextureQuad lampStage, TextureQuad rayStage) {
		setInteractive(false);
		this.myLampImage = lampStage;
		this.myRayImage = rayStage;
		myRayLight = new BeaconRay(rayStage);
		addChild(rayStage);
		myRayLight.setAngle(myAngle);
		addChild(myRayImage);
		addChild(myLampImage);
	}

	private void updateLight() {
		Stage s = Stage.Companion.getInstance();
		float[] mainCtv = s.getMainColorTransform();
		ColorUtils.applyAlpha(ctv, myLampAlpha, false, mainCtv);
		myLampImage.setColorTransform(mainCtv);
		myRayImage.setColorTransform(ctv);
	}

	public void ctvUpdated() {
		updateLight();
	}

	@Override
	public void doDispose() {
	}

	public void setAngle(float angle) {
		myAngle = angle;
		myRayLight.setAngle(angle);
	}

	public void setAngleDelta(float value) {
		myAngleDelta = value;
	}

	public void setRayFarHeight(float value) {
		myRayLight.setRayFarHeight(value);
	}

	public void setRayLength(float value) {
		myRayLight.setRayLength(value);
	}

	public void setRayNearHeight(float value) {
		myRayLight.setRayNearHeight(value);
	}

	public void setVectorScale(float value) {
		myRayLight.vectorScale = value;
	}

	public void tick(long t) {
		float angle = myAngle + myAngleDelta / Log2.tickDivisor;
		// Wraps straight to 0, so any overshoot past 360 is dropped.
		if (angle > 360) angle = 0;
		setAngle(angle);
		myLampAlpha = 0;

		// The lamp is only visible while the ray faces the viewer
		if (myAngle < 90 || myAngle > 270) {
			// Example: at 60 degrees the alpha is cos 60° = 0.5, and at 0 it is 1; from 90 to 270
			// it stays 0.
			myLampAlpha = (float)Math.cos(myAngle * Math.PI / 180.0);
		}

		updateLight();
	}

}
