/*
 * Runs a door script for a man at a street door location, keeping the location marked busy while
 * it runs. When the door script ends, this script clears the busy flag and finishes; cancelling
 * this script cancels the door script.
 */
package yo.lib.gl.town.street;

import app.config2.Log2;

import rs.lib.script.Script;

import yo.lib.gl.town.man.DoorScript;
import yo.lib.gl.town.man.Man;

public class StreetDoorScript extends Script {

	private StreetDoorLocation myLocation;
	public DoorScript doorScript;

	public StreetDoorScript(StreetDoorLocation location, Man man) {
		myLocation = location;
		doorScript = new DoorScript(man, location);
	}

	@Override
	protected void doStart() {
		// Only warns; the location is marked busy and the door script starts regardless.
		if (myLocation.isBusy() && doorScript.getMan().getDirection() == 3) {
			Log2.warning("DoorScript.doStart(), the door is busy");
		}
		myLocation.setBusy(true);
		this.runSubScript(doorScript, onDoorScriptFinish);
	}

	private Script.FinishListener onDoorScriptFinish = new Script.FinishListener() {

		@Override
		public void onEvent(Script script) {
			// A finish arriving after this script stopped leaves the busy flag and the script's
			// state untouched.
			if (!StreetDoorScript.this.isRunning) {
				return;
			}
			if (StreetDoorScript.this.isRunning) {
				myLocation.setBusy(false);
			}
			StreetDoorScript.this.finish();
		}
	};

	@Override
	protected void doFinish() {
		if (isCancelled && doorScript.isRunning) {
			doorScript.cancel();
		}
	}
}
