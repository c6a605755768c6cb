/*
 * Swaying lantern sprite whose on and off clips follow the sky light state. Attach builds a
 * WindSway on the display object and applies the parent's wind force. The parent calls
 * onWindSpeedChange on later wind changes, and light updates come from landscape context changes.
 */
package app.lantern;

import app.landscape4.LandscapeDelta;
import app.config2.Log2;
import rs.lib.mp.pixi.DisplayObject;
import app.physics.WindSway;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class LanternPart extends LandscapePart {

	private WindSway deltaSwayX = null;

	public LanternPart(String name) {
		super(name);
		
		StaticObjectPart p = new StaticObjectPart("body_mc", 400);
		add(p);
	}

	@Override
	protected void doAttach() {
		deltaSwayX = new WindSway(dob);

		// Stiffness is randomised per lantern, from 5.6 up to just under 8, so several lanterns
		// don't swing in step.
		deltaSwayX.setStiffness((float) ((float)8 * (0.7f + 0.3f * Math.random())));
		deltaSwayX.setDamping(0.98f);

		applyWind();
	}

	@Override
	protected void doDetach() {
		deltaSwayX.dispose();
	}

	private void applyWind() {
		// Wind changes that arrive before attach are ignored until the sway exists.
		if (deltaSwayX == null) return;

		// the lantern swings against the wind force of the house
		HouseLanternsPart parent = (HouseLanternsPart)this.parent;
		// The parent must be a HouseLanternsPart, or the cast fails.
		float speed = -parent.getLanternWindForce();

		deltaSwayX.setForce(speed);
	}

	@Override
	protected void doLandscapeContextChange(LandscapeDelta d) {
		if (d.all || d.lightChanged) {
			updateLight();
		}
	}

	private void updateLight() {
		if (dob == null) {
			Log2.warn("Lantern.updateLight(), mc missing");
			return;
		}

		boolean on = context.skyColorModel.isLightOn();

		DisplayObject on_mc = getContainer().getChildByNameOrNull("on_mc");
		DisplayObject off_mc = getContainer().getChildByNameOrNull("off_mc");
		if (on) {
			on_mc.setVisible(true);
			off_mc.setVisible(false);
			setDistanceColorTransform(on_mc, 400, "light");
		} else {
			on_mc.setVisible(false);
			off_mc.setVisible(true);
			setDistanceColorTransform(off_mc, 400);
		}

	}

	public void onWindSpeedChange() {
		applyWind();
	}

}
