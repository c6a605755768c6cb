/*
 * Builds a house with two attic rooms, four furnished living rooms and extra windows. The door
 * sits on a separate room made directly rather than through the factory.
 */
package app.town2;

import rs.lib.mp.pixi.Matrix2;

import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

/**
 * simplest house with just one door and a few windows
 */
public class PlainHouse extends SimpleHousePart {
	public Door door;

	public PlainHouse(String id, float distance) {
		super(id, distance);
	}
	
	@Override
	protected void doAddRooms() {
		RoomFactory fac = myHouse.getRoomFactory();
		Room r;
		
		r = fac.atticClassic("w1");
		
		SimpleWindow w1 = new SimpleWindow(r, "w2");
		r.addChild(w1);

		fac.atticClassic("w3");
		r = fac.livingClassic("w4");
		fac.windowClassic(r, "w5");
		r = fac.livingClassic("w6");
		fac.windowClassic(r, "w7");
		fac.livingClassic("w8");
		fac.livingClassic("w9");
		
		// This room comes from the Room constructor, not the factory, and gets only the door as a
		// child.
		r = new Room(myHouse, 1);
		
		door = new Door(r);
		door.openSoundName = "door_open-01";
		door.closeSoundName = "door_close-01";
		door.enterScreenPoint = new Matrix2(1103 * getVectorScale(), 1103 * getVectorScale());
		// Lets DoorTraffic pick an x within 8 units either side of the scaled 1103.
		door.enterRadius = 8;
		door.getController().setMaxAngle(120);
		door.getController().setPivotAxis(2);
		r.addChild(door);
	}
}
