/*
 * Shows when the current weather was observed, worded according to whether the inspected moment is
 * live. The text is rebuilt on each update using the host's colour and alpha.
 */
package yo.lib.gl.ui.inspector.phone;

import app.datetime.PeriodicTimer;

import app.font.TextField;

import app.moment.MomentModel;

import weather.WeatherFormatter;

import rs.lib.mp.pixi.DisplayObject;

public class UpdateTimePart extends PhoneInspectorPart {
	private TextField myTxt;
	/**
	 * A one-second periodic timer that is stopped on every update and on detach.
	 */
	private PeriodicTimer myUpdateTimer = new PeriodicTimer(1000l);

	private void updateColor() {
		myTxt.setColor(myHost.getTextColor());
		myTxt.setAlpha(myHost.getTextAlpha());
	}

	@Override
	public void doAttach() {
		if (myTxt != null) return;
		myTxt = myHost.createSimpleTextField("[updateTime]");
	}

	@Override
	public void doDetach() {
		myUpdateTimer.stop();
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
		myUpdateTimer.stop();
		MomentModel model = myHost.getMomentModel();
		// The live flag is passed through so the formatter can word the observation time for live
		// and non-live moments.
		String text = WeatherFormatter.formatObservationTime(model.weather, model.moment.isLive());
		myTxt.setText(text);
		updateColor();
	}
}
