/*
 * Builds one house part: the constructor adds chimney smoke and a garland, and doAddRooms fills
 * the house from its room factory. An extra window hangs on the first attic room, and the door
 * goes on the last living room.
 */
package app.town2;

import rs.lib.mp.pixi.Matrix2;

import yo.lib.gl.stage.landscape.parts.HouseSmokePart;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

public class AtticHouse extends SimpleHousePart {
	/**
	 * Set only in doAddRooms, so it is null until rooms are added; its room is the one created for
	 * "w10".
	 */
	public Door door;

	public AtticHouse(String id, float distance) {
		super(id, distance);
		
		HouseSmokePart.add(this, 130, 0, distance);
		GarlandPart garland = new GarlandPart("garland");
		garland.setDistance(245);
		garland.period = 2000;
		garland.offPhase = 0.1f;
		garland.frameFraction = 0.5f;
		garland.setStyle(1);
		add(garland);
	}
	
	@Override
	protected void doAddRooms() {
		RoomFactory fac = myHouse.getRoomFactory();
		Room r;
		
		r = fac.atticClassic("w1");
		
		SimpleWindow w1 = new SimpleWindow(r, "w2");
		r.addChild(w1);

		fac.atticClassic("w3");
		fac.livingClassic("w4");
		fac.livingClassic("w5");
		fac.windowClassic(fac.livingClassic("w6"), "w7");
		fac.windowClassic(fac.livingClassic("w8"), "w9");
		r = fac.livingClassic("w10");
		
		door = new Door(r);
		door.openSoundName = "door_open-02";
		door.closeSoundName = "door_close-01";
		// Both coordinates are scaled by getVectorScale. With enterRadius 0, the jitter term 2 *
		// radius * (0.5 - random) in DoorTraffic is zero, so the chosen x is always exactly this
		// x.
		door.enterScreenPoint = new Matrix2(315 * getVectorScale(), 1103 * getVectorScale());
		door.enterRadius = 0;
		door.getController().setMaxAngle(120);
		door.getController().setPivotAxis(2);
		r.addChild(door);
	}

}
