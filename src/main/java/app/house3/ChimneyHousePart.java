/*
 * Builds a house part of four named classic living rooms and one room with window "w5" and an
 * entry door, whose times are drawn from the static ranges. The constructor also registers a house
 * smoke part on this part. This door uses pivot axis 1 and a maximum angle of 80, unlike the 2 and
 * 120 used elsewhere in this package.
 */
package app.house3;

import app.config2.FloatRange;
import app.random.RandomUtils;

import rs.lib.mp.pixi.Matrix2;

import yo.lib.gl.stage.landscape.parts.HouseSmokePart;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

public class ChimneyHousePart extends SimpleHousePart {
    /**
     * Both bounds are 6, so this range has zero width.
     */
    private static FloatRange wakeRange = new FloatRange(6f, 6f);
    private static FloatRange sleepRange = new FloatRange(19, 19.5f);
    public Door door;

    public ChimneyHousePart(String name, float vectorScale) {
        super(name, vectorScale);
        HouseSmokePart.add(this, 105, 10, 225);
    }

	@Override
	protected void doAddRooms() {
        RoomFactory roomFactory = myHouse.getRoomFactory();
        roomFactory.livingClassic("w1");
        roomFactory.livingClassic("w2");
        roomFactory.livingClassic("w3");
        roomFactory.livingClassic("w4");

        Room room = new Room(myHouse, 2);
        room.wakeTime = RandomUtils.randomFloatInRange(wakeRange);
        room.sleepTime = RandomUtils.randomFloatInRange(sleepRange);
        room.addChild(new SimpleWindow(room, "w5"));
        door = new Door(room);
        door.openSoundName = "door_open-01";
        door.closeSoundName = "door_close-01";
        // At a vector scale of 1, the entry point is (908, 1153).
        door.enterScreenPoint = new Matrix2(908 * getVectorScale(), 1153 * getVectorScale());
        door.getController().setPivotAxis(1);
        door.getController().setMaxAngle(80);
        room.addChild(door);
    }
}
