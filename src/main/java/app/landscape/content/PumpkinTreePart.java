/*
 * Drives one tree sprite that can swap its body for a pumpkin ornament and keeps its body, pot and
 * snow tinted to the current light. On attach it resolves its sprites, then runs the pumpkin and
 * light updates. Context changes rerun them when the day or the light changes. The pumpkin shows
 * only if allowed, a pot sprite exists, the day has forecast flag 1 and the season is not winter.
 */
package app.landscape.content;

import app.landscape4.LandscapeContext;
import app.landscape4.LandscapeDelta;
import app.device2.Assertions;

import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

import yo.lib.gl.effects.halloween.Pumpkin;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class PumpkinTreePart extends LandscapePart {
	private Pumpkin pumpkin;
	public boolean pumpkinAllowed;
	private boolean pumpkinShown;
	private DisplayObject snowSprite;
	private DisplayObject potSprite;
	private DisplayObjectContainer container;
	private DisplayObject bodySprite;
	private float[] colorTransform;

	public PumpkinTreePart(String name) {
		super(name);
		colorTransform = ColorUtils.createColorTransform();
		// The pumpkin is disallowed by default; ForestPart turns it on after adding the part.
		pumpkinShown = this.pumpkinAllowed = false;
	}

	private void showPumpkin () {
		float vectorScale = getVectorScale();
		pumpkin = new Pumpkin(this.getView());
		// The scale is 0.45 varied by up to ±10%: a random value of 0 gives 0.405 and one near 1
		// gives about 0.495. The rotation below is up to ±10 degrees, converted to radians.
		pumpkin.setScale((float)(((Math.random() - 0.5) * 0.1 * 2 + 1) * 0.44999999999999996));
		pumpkin.setWorldX(0);
		pumpkin.setWorldY(-18 * vectorScale);
		pumpkin.setRotation((float)(10 * 2 * (Math.random() - 0.5f) * Math.PI / 180));
		pumpkin.setDistance(225f);
		this.container.addChild(pumpkin);
		bodySprite.setVisible(false);
	}
	
	private void hidePumpkin() {
		container.removeChild(pumpkin);
		pumpkin.dispose();
		pumpkin = null;
		bodySprite.setVisible(true);
	}

	private void updatePumpkin () {
		LandscapeContext context = getContext();
		String season = context.getMomentDay().getSeasonId();
		boolean show = pumpkinAllowed && potSprite != null;
		show = show && context.getMomentDay().hasForecastFlag(1);
		show = show && !Assertions.isEqual(season, "winter");
		// Nothing happens when the wanted state already matches, so hidePumpkin never runs without
		// a pumpkin and repeated updates never add a second one.
		if (pumpkinShown == show) return;

		pumpkinShown = show;
		if (show) {
			showPumpkin();
		} else {
			hidePumpkin();
		}
	}
	
	private void updateLight() {
		context.drawTransform(colorTransform, 225f);
		bodySprite.setColorTransform(colorTransform);
		if (potSprite != null) {
			potSprite.setColorTransform(colorTransform);
		}
		if (this.snowSprite != null) {
			setDistanceColorTransform(snowSprite, 225f, "snow" );
		}
	}

	@Override
	protected void doAttach () {
		// With a snow child, body becomes the body child. If body is itself a container, it
		// becomes the container, and its own body and pot children are used. A missing body falls
		// back to the container.
		bodySprite = this.dob;
		if (this.dob instanceof DisplayObjectContainer) {
			container = ((DisplayObjectContainer)dob);
			snowSprite = container.getChildByNameOrNull("snow");
			if (snowSprite != null) {
				bodySprite = container.getChildByNameOrNull("body");
			}
			if (bodySprite instanceof DisplayObjectContainer) {
				container = (DisplayObjectContainer)bodySprite;
				bodySprite = container.getChildByNameOrNull("body");
				potSprite = container.getChildByNameOrNull("pot");
			}
			if (bodySprite == null) {
				bodySprite = container;
			}
		}
		
		updatePumpkin();
		updateLight();
	}

	@Override
	protected void doDetach() {
		if (pumpkinShown) hidePumpkin();
		pumpkinShown = false;
	}

	@Override
	protected void doLandscapeContextChange (LandscapeDelta dirt) {
		if (dirt.all || dirt.dayChanged) {
			updatePumpkin();
		}
		if (dirt.all || dirt.lightChanged) {
			updateLight();
		}
	}
}
