/*
 * Draws the static object "terminal_mc", passing 280 to the parent constructor, with a
 * device-model label as a child part. On each update it applies distance colour transforms with
 * 280 to the body as "ground", to snow if a body exists, and to the lights. The lights are shown
 * only while the sky colour model reports lights on.
 */
package terminal;

import rs.lib.mp.pixi.DisplayObject;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class TerminalPart extends StaticObjectPart {

	public TerminalPart() {
		super("terminal_mc", 280);
		this.add(new TerminalLabelPart());
	}

	@Override
	protected void doUpdate() {

		boolean lightsOn = this.context.skyColorModel.isLightOn();

		DisplayObject body = this.getContainer().getChildByNameOrNull("body_mc");
		if (body != null) {
			DisplayObject snow  = getContainer().getChildByNameOrNull("snow_mc");
			if(snow != null){
				setDistanceColorTransform(snow, 280, "snow");
			}
		} else {
			// Without a "body_mc" child the whole container is tinted as ground, and the snow
			// lookup is skipped.
			body = this.getContainer();
		}

		setDistanceColorTransform(body, 280, "ground");

		DisplayObject lights  = getContainer().getChildByNameOrNull("lights_mc");
		lights.setVisible(lightsOn);
		// Hidden lights keep their previous colour transform.
		if(!lightsOn) return;

		setDistanceColorTransform(lights, 280, "light");
	}
}
