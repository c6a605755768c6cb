/*
 * A gate location at a house door: its x and depth come from the door's entry screen point
 * projected through the view, and its busy state is mirrored onto the door. Spawning is handed to
 * an outside SpawnHandler that must be assigned before spawn is called.
 */
package yo.lib.gl.town.street;

import app.config2.Log2;

import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.man.Man;

public class DoorLocation extends GateLocation {
	public Door door;
	public SpawnHandler spawnHandler;
	public CarStreet carStreet;

	/**
	 * With a null door, only an error is logged and x and z stay unset.
	 */
	public DoorLocation(WelriVex welriVex, Door path, String id) {
		this.door = path;
		if (path == null) {
			Log2.error("door is null");
		}
		this.id = id;
		if (path == null) {
			return;
		}
		this.x = path.enterScreenPoint.x;
		this.z = welriVex.getView().projector.distanceAt(path.enterScreenPoint.y);
	}

	@Override
	public void selected(Man man) {
		this.door.spawnMan(man);
		setBusy(true);
	}

	@Override
	public void setBusy(boolean value) {
		super.setBusy(value);
		this.door.setBusy(value);
	}

	@Override
	public void spawn(Man man) {
		this.spawnHandler.handleSpawn(this, man);
	}

	public interface SpawnHandler {
		public void handleSpawn(DoorLocation location, Man man);
	}
}
