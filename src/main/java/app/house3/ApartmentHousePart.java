/*
 * Builds this house part's rooms through the house's RoomFactory: one classic living room per name
 * "w1" to "w4", a nameless classic room given windows "w5" and "w6", and two directly built rooms
 * with random wake and sleep times. The second of those rooms carries the entry door, which is
 * exposed through the public door field.
 */
package app.house3;

import app.config2.FloatRange;
import app.random.RandomUtils;

import rs.lib.mp.pixi.Matrix2;

import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

public class ApartmentHousePart extends SimpleHousePart {
    /**
     * Both ranges are static, so all instances share them, but each room draws its own times from
     * them.
     */
    private static FloatRange wakeRange = new FloatRange(8.5F, 9.1F);
    private static FloatRange sleepRange = new FloatRange(19, 19.5f);
    public Door door;

    public ApartmentHousePart(String name, float vectorScale) {
        super(name, vectorScale);
    }

	@Override
	protected void doAddRooms() {
        RoomFactory roomFactory = myHouse.getRoomFactory();
        roomFactory.livingClassic("w1");
        roomFactory.livingClassic("w2");
        roomFactory.livingClassic("w3");
        roomFactory.livingClassic("w4");
        // Calling livingClassic() with no name lets both windows go to one room rather than one
        // room per window.
        final Room room1 = roomFactory.livingClassic();
        roomFactory.addSimpleWindow(room1, "w5");
        roomFactory.addSimpleWindow(room1, "w6");

        final Room room2 = new Room(myHouse, 2);
        room2.wakeTime = RandomUtils.randomFloatInRange(wakeRange);
        room2.sleepTime = RandomUtils.randomFloatInRange(sleepRange);
        room2.addChild(new SimpleWindow(room2, "w7"));
        door = new Door(room2);
        door.openSoundName = "door_open-02";
        door.closeSoundName = "door_close-02";
        // The entry point scales with the vector scale, so a scale of 0.5 gives (90, 578.5).
        door.enterScreenPoint = new Matrix2(180 * getVectorScale(), 1157 * getVectorScale());
        door.getController().setMaxAngle(120);
        door.getController().setPivotAxis(2);
        room2.addChild(door);

        final Room room3 = new Room(myHouse, 2);
        room3.wakeTime = RandomUtils.randomFloatInRange(wakeRange);
        room3.sleepTime = RandomUtils.randomFloatInRange(sleepRange);
        room3.addChild(new SimpleWindow(room3, "w8"));
        room3.addChild(new SimpleWindow(room3, "w9"));
        room3.addChild(new SimpleWindow(room3, "w10"));
    }
}
