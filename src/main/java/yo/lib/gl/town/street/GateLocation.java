/*
 * A street location with a busy flag and hooks that do nothing; subclasses such as door locations
 * override them, and the default exit script is null.
 */
package yo.lib.gl.town.street;

import rs.lib.mp.pixi.Matrix2;
import rs.lib.script.Script;

import yo.lib.gl.town.man.Man;

public class GateLocation extends StreetLocation {
	private boolean myIsBusy;
	protected Matrix2 myTempPoint;

	public GateLocation() {
		myIsBusy = false;
		myTempPoint = new Matrix2();
	}

	public Script createExitScript(Man man, float vectorScale) {
		return null;
	}

	public boolean isBusy() {
		return myIsBusy;
	}

	public void selected(Man man) {}
	public void setBusy(boolean value) {
		if (myIsBusy == value)
			return;
		myIsBusy = value;
	}
	public void spawn(Man man) {}
}
