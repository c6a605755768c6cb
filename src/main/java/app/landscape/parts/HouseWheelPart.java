/*
 * Adds a static house and spins its wheel child at a wind-driven rate. On attach a ticker listener
 * starts adding wheelAngle times elapsed seconds to the wheel's rotation each tick; detach removes
 * it. Full or weather changes recompute wheelAngle and the tint, light changes only the tint, both
 * sampled at houseX.
 */
package app.landscape.parts;

import app.gradient.ColorTransforms;

import app.landscape4.LandscapeDelta;

import rs.lib.mp.color.ColorUtils;

import rs.lib.mp.event.Event;

import rs.lib.mp.event.EventListener;

import rs.lib.mp.pixi.DisplayObject;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

import yo.lib.mp.gl.landscape.core.LandscapePart;

public class HouseWheelPart extends LandscapePart {
	private EventListener<Event> rotationListener = new EventListener<Event>() {

		@Override
		public void onEvent(Event event) {
            // Example: a 16 ms tick gives 0.016 s, so each step scales with frame time.
            float dt = getContext().ticker.deltaMs / 1000.0F;
			float d = wheelAngle*dt;
			wheel.setRotation(wheel.getRotation() + d);
		}
	};
	private DisplayObject wheel;
	private float houseX = 0;
	private float wheelAngle = 0;
	private float[] colorTransform = ColorUtils.createColorTransform();

	public HouseWheelPart(String name, float houseX) {
		super(name);
		this.houseX = houseX;
		add(new StaticObjectPart("house", houseX));
	}

	@Override
	protected void doAttach() {
		getContext().ticker.onTick.add(rotationListener);
		wheel = getContainer().getChildByNameOrNull("wheel");
		update();

	}

	@Override
	protected void doDetach() {
		getContext().ticker.onTick.remove(rotationListener);
		wheel = null;

	}

	@Override
	protected void doLandscapeContextChange(LandscapeDelta delta) {
		if (delta.all || delta.weatherChanged) {
			update();
		}
		else 
		if (delta.lightChanged) {
			updateLight();
		}
	}
	
	private void update() {
		float speed = context.getWindSpeed();
		// Squaring drops the sign, restored on the next line; a speed of 3 gives 9 * PI / 180,
		// about 0.157 per second, and -3 gives about -0.157.
		wheelAngle = (float)(speed*speed*Math.PI/180);
		if (speed < 0) wheelAngle = -wheelAngle;
		updateLight();
	}
	
	private void updateLight() {
		context.applyColorTransform(colorTransform, houseX);
		ColorTransforms.apply(wheel, colorTransform);
	}
	
}
