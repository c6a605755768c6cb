/*
 * Builds a house scene part whose constructor adds chimney smoke, two garlands and a clock at
 * distance 310. Its doAddRooms override creates the rooms, windows and two doors through the
 * house's room factory. The doors are kept in public fields so other code can reach them once the
 * rooms exist.
 */
package app.house2;

import rs.lib.mp.pixi.Matrix2;

import yo.lib.gl.stage.landscape.parts.HouseSmokePart;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.town.clock.ClockPart;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

public class DecoratedHouse extends SimpleHousePart {
	public Door frontDoor;
	public Door sideDoor;

	public DecoratedHouse(String name) {
		// The 310 passed here is repeated as the distance of both garlands and the clock, so
		// changing one value without the others puts those parts at different distances.
		super(name, 310);

		// Runs after super, so getDistance already returns the value set there.
		HouseSmokePart.add(this, 228, 6, getDistance());

		GarlandPart garland0 = new GarlandPart("garlandStatic");
		garland0.setDistance(310);
		garland0.setStyle(2);
		add(garland0);
		
		GarlandPart garland = new GarlandPart("garland");
		garland.setDistance(310);
		garland.setStyle(4);
		garland.frameFraction = 0.5f;
		add(garland);
		
		ClockPart clock = new ClockPart("clock", 310);
		add(clock);
	}
	
    @Override
    protected void doAddRooms() {
    	// Each factory call creates a room in turn; wrapping livingClassic inside windowClassic
    	// attaches the named window to the room just created.
    	RoomFactory f = myHouse.getRoomFactory();

    	// This attic room gets an extra SimpleWindow child beyond what the factory builds.
    	Room atticLeft = f.atticClassic("w1");
    	atticLeft.addChild(new SimpleWindow(atticLeft, "w2"));

    	f.atticClassic("w3");

    	f.livingClassic("w4");

    	f.windowClassic(f.livingClassic("w5"), "w6");

    	Room room = f.livingClassic("w7");
    	f.windowClassic(room, "w8");
    	f.windowClassic(room, "w9");

    	f.windowClassic(f.livingClassic("w10"), "w11");
    	f.windowClassic(f.livingClassic("w12"), "w13");

    	Room livingRight = f.livingClassic("w14");
    	
    	frontDoor = new Door(livingRight, "door1");
		frontDoor.openSoundName = "door_open-02";
		frontDoor.closeSoundName = "door_close-01";
		// Enter points are multiplied by getVectorScale so they follow the house's scaling. The
		// front door has radius 8, while the side door gets radius 4 and a 120 max angle.
		frontDoor.enterScreenPoint = new Matrix2(552 * getVectorScale(), 1030 * getVectorScale());
		frontDoor.enterRadius = 8;
		frontDoor.getController().setPivotAxis(2);
		livingRight.addChild(frontDoor);
		
		sideDoor = new Door(livingRight, "door2");
		sideDoor.openSoundName = "door_open-02";
		sideDoor.closeSoundName = "door_close-01";
		sideDoor.enterScreenPoint = new Matrix2(594 * getVectorScale(), 1030 * getVectorScale());
		sideDoor.enterRadius = 4;
		sideDoor.getController().setMaxAngle(120);
		sideDoor.getController().setPivotAxis(2);
		livingRight.addChild(sideDoor);

    	f.windowClassic(f.livingClassic("w15"), "w16");
    }
}
