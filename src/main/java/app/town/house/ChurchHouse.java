/*
 * Builds a church building. The constructor attaches a garland decoration, and the doAddRooms hook
 * fills the house with two classic attic rooms plus a ground room holding a simple window and an
 * openable door. The door is stored in a public field only when doAddRooms runs, so it stays null
 * before then.
 */
package app.town.house;

import rs.lib.mp.pixi.Matrix2;

import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

public class ChurchHouse extends SimpleHousePart {
	public Door door;

	public ChurchHouse(String name, float distance) {
		super(name, distance);
		GarlandPart garland = new GarlandPart("garland");
		// Distance 310 matches the distance TownLandscapePart gives this house.
		garland.setDistance(310f);
		garland.setGlowAlpha(0.6f);
		garland.setStyle(2);
		add(garland);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory f = myHouse.getRoomFactory();
		f.atticClassic("w1");
		f.atticClassic("w2");
		Room r = new Room(myHouse, 1);
		{
			SimpleWindow window = new SimpleWindow(r, "w3");
			r.addChild(window);
		}
		this.door = new Door(r);
		this.door.openSoundName = "door_open-02";
		this.door.closeSoundName = "door_close-01";
		// The entry point is given in vector units multiplied by getVectorScale, so it follows the
		// drawing's scale; for example, a scale of 2 turns 169,1045 into 338,2090.
		this.door.enterScreenPoint = new Matrix2(getVectorScale() * 169, getVectorScale() * 1045);
		this.door.enterRadius = 8;
		this.door.getController().setMaxAngle(120);
		this.door.getController().setPivotAxis(2);
		r.addChild(this.door);

	}
}
