/*
 * Shows the clock for the inspected moment through a time label built once from the host's moment.
 * Update does no work for this part.
 */
package yo.lib.gl.ui.inspector.phone;

import rs.lib.mp.pixi.DisplayObject;

import yo.lib.gl.ui.TimeLabel;

public class TimePart extends PhoneInspectorPart {
	private TimeLabel myLabel;

	@Override
	public void doAttach() {
		if (myLabel != null) return;
		// The label is given the moment object on the first attach only, so later attaches keep
		// that same label.
		myLabel = new TimeLabel(myHost.getMomentModel().moment);
	}

	@Override
	public void doDetach() {
	}

	@Override
	public DisplayObject getView() {
		return myLabel;
	}

	@Override
	public void update() {

	}
}
