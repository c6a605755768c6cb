/*
 * Shows the visibility distance from the current weather as one text field, reformatted and
 * recoloured on each update.
 */
package yo.lib.gl.ui.inspector.phone;

import weather.WeatherFormatter;

import app.font.TextField;

import rs.lib.mp.pixi.DisplayObject;

public class VisibilityPart extends PhoneInspectorPart {
	private TextField myTxt;

	private void updateColor() {
		myTxt.setColor(myHost.getTextColor());
		myTxt.setAlpha(myHost.getTextAlpha());
	}

	@Override
	public void doAttach() {
		if (myTxt != null) return;
		myTxt = myHost.createSimpleTextField("[visibility]");
	}

	@Override
	public void doDetach() {

	}

	@Override
	public DisplayObject getView() {
		return myTxt;
	}

	@Override
	public void onSchemeChange() {
		updateColor();
	}

	@Override
	public void update() {
		// No visibility check is made here, so whatever string the formatter returns for missing
		// weather is shown as is.
		String text = WeatherFormatter.formatVisibility(myHost.getMomentModel().weather);
		myTxt.setText(text);
		updateColor();
	}
}
