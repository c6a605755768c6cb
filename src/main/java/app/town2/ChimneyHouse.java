/*
 * Builds a house with chimney smoke and five furnished living rooms; the door goes on the room for
 * "w4", which is created last.
 */
package app.town2;

import rs.lib.mp.pixi.Matrix2;

import yo.lib.gl.stage.landscape.parts.HouseSmokePart;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public class ChimneyHouse extends SimpleHousePart {
	public Door door;

	public ChimneyHouse(String id, float distance) {
		super(id, distance);
		
		HouseSmokePart.add(this, 100, 5, distance);
	}
	
	@Override
	protected void doAddRooms() {
		RoomFactory fac = myHouse.getRoomFactory();
		Room r;
		
		fac.livingClassic("w1");
		fac.livingClassic("w2");
		fac.livingClassic("w3");
		fac.livingClassic("w5");
		// The door below goes on this room because it is the one left in r.
		r = fac.livingClassic("w4");
		
		door = new Door(r);
		door.openSoundName = "door_open-02";
		door.closeSoundName = "door_close-02";
		door.enterScreenPoint = new Matrix2(57 * getVectorScale(), 1100 * getVectorScale());
		// DoorTraffic spreads the door x within 8 units either side of the scaled 57.
		door.enterRadius = 8;
		door.getController().setMaxAngle(120);
		door.getController().setPivotAxis(2);
		r.addChild(door);
	}

}
