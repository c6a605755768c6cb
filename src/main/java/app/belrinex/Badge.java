/*
 * Base HUD badge: inactive with an empty start() by default, and a signal for notifying its
 * container.
 */
package app.belrinex;

import rs.lib.mp.event.Signal;

import rs.lib.gl.ui.UiControl;

public class Badge extends UiControl {

	public final Signal dispatcher = new Signal();

	public Badge() {
		super();
	}

	public boolean isActive() {
		return false;
	}

	public void start() {
	}
}
