/*
 * Shows the moment's formatted day length in one text field that doAttach creates and update
 * refills, tinted with the host's text color and alpha.
 */
package yo.lib.gl.ui.inspector.phone;

import app.moment.DayTextsKt;

import app.font.TextField;

import rs.lib.mp.pixi.DisplayObject;

public class DayLengthPart extends PhoneInspectorPart {

	private TextField myTxt;

	private void updateColor() {
		int c = myHost.getTextColor();
		float a = myHost.getTextAlpha();

		myTxt.setColor(c);
		myTxt.setAlpha(a);
	}

	public void doAttach() {
		if (myTxt != null) return;

		myTxt = myHost.createSimpleTextField("[dayLength]");
	}

	public void doDetach() {

	}

	public DisplayObject getView() {
		return myTxt;
	}

	public void onSchemeChange() {
		updateColor();
	}

	public void update() {
		// The whole text comes from the moment model, so each update redraws it in full.
		String text = DayTextsKt.formatDayLength(myHost.getMomentModel());
		myTxt.setText(text);
		updateColor();
	}

}
