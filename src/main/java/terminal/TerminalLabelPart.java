/*
 * Adds a text label showing the host device's model to this part's container. The label is scaled
 * so the font renders 18 vector-scaled units high, centred horizontally on x = 403 and with its
 * bottom edge at y = 70, both times the vector scale. Full context changes and time-range changes
 * rerun the layout; light-only changes call updateLight.
 */
package terminal;

import events.FontStyle;
import app.font.TextField;
import app.landscape4.LandscapeDelta;

import rs.lib.mp.pixi.DisplayObject;

import yo.lib.mp.gl.landscape.core.LandscapePart;

public class TerminalLabelPart extends LandscapePart {

	private TextField label;

	@Override
	protected void doAttach() {
		FontStyle fontStyle = this.getContext().fontStyle;
		label = new TextField(fontStyle);
		((DisplayObject) label).name = "label_mc";
		LandscapePart part = this;

		float fontHeight = fontStyle.getFontHeight();
		// For example, a font height of 36 and a vector scale of 2 give 18 * 2 / 36 = 1.
		float scale = 18 * part.getVectorScale() / fontHeight;

        label.setFiltering(2);
		label.setScaleX(scale);
		label.setScaleY(scale);

		getContainer().addChild(label);
		this.update();
	}

	private void update() {
		if (this.label == null) return;

		String model = this.context.getHost().getDevice().getModel();
		if(model == null) {
			// A missing model shows as an empty label rather than passing null to setText.
			model = "";
		}
		LandscapePart part = this;
		float vectorScale = part.getVectorScale();
		label.setText(model);
		// Subtracting half the scaled width centres the label on x = 403 * vectorScale.
		label.setX(vectorScale * 403 - label.getWidth() * label.getScaleX() / 2);
		label.setY(vectorScale * 70 - label.getHeight() * label.getScaleY());
		updateLight();
	}

	private void updateLight() {
	}

	@Override
	protected void doLandscapeContextChange(LandscapeDelta delta) {

		// Layout reruns only on a full change or when the moment's time range changed; any other
		// delta at most refreshes the light.
		if (!((delta.all) || ((delta.momentDelta != null) && (delta.momentDelta.timeRange != null)))) {
			if (delta.lightChanged) this.updateLight();
			return;
		}

		this.update();
	}

	@Override
	protected void doDispose() {
	}
}
