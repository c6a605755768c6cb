/*
 * Builds a second-row house of eight classic living rooms, the last of which also gets a classic
 * window and the house's only door. The door is stored in a public field once doAddRooms runs.
 */
package app.town.house;

import rs.lib.mp.pixi.Matrix2;

import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public class SecondLineHouse2 extends SimpleHousePart {
	public Door door;

	public SecondLineHouse2(String name, float distance) {
		super(name, distance);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory f = myHouse.getRoomFactory();
		f.livingClassic("w1");
		f.livingClassic("w2");
		f.livingClassic("w3");
		f.livingClassic("w4");
		f.livingClassic("w5");
		f.livingClassic("w6");
		f.livingClassic("w7");
		// The w8 room is kept in a variable because both the extra window and the door attach to
		// it.
		Room r = f.livingClassic("w8");
		f.windowClassic(r, "w9");
		
		this.door = new Door(r);
		this.door.openSoundName = "door_open-03";
		this.door.closeSoundName = "door_close-01";
		// The entry point 1025,1049 is in vector units scaled by getVectorScale.
		this.door.enterScreenPoint = new Matrix2(getVectorScale() * 1025, getVectorScale() * 1049);
		this.door.enterRadius = 4;
		this.door.getController().setMaxAngle(120);
		this.door.getController().setPivotAxis(2);
		r.addChild(this.door);
	}
}
