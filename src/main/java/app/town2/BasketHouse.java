/*
 * Builds a house with smoke and a garland. doAddRooms creates two empty and two furnished living
 * rooms, puts the door on the "w4" room, adds an attic room and finally a static basket object at
 * distance 245.
 */
package app.town2;

import rs.lib.mp.pixi.Matrix2;

import yo.lib.gl.stage.landscape.parts.HouseSmokePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public class BasketHouse extends SimpleHousePart {
	public Door door;

	public BasketHouse(String id, float distance) {
		super(id, distance);
		
		HouseSmokePart.add(this, 15, 17, distance);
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
		
		fac.livingEmpty("w1");
		fac.livingEmpty("w2");
		fac.livingClassic("w3");
		
		r = fac.livingClassic("w4");
		door = new Door(r);
		door.openSoundName = "door_open-03";
		door.closeSoundName = "door_close-01";
		// With enterRadius 8, DoorTraffic picks a door x within 8 units either side of the scaled
		// 897; for example, a draw of 0.25 gives 897 * scale + 16 * 0.25 = 897 * scale + 4.
		door.enterScreenPoint = new Matrix2(897 * getVectorScale(), 1105 * getVectorScale());
		door.enterRadius = 8;
		door.getController().setMaxAngle(120);
		door.getController().setPivotAxis(2);
		r.addChild(door);
		
		fac.atticClassic("w5");
		
		add(new StaticObjectPart("basket", 245));
	}
}
