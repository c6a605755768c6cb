/*
 * Builds a house with four classic living rooms, the first wrapped in a classic window, plus one
 * extra Room whose wake and sleep times are drawn at random each time doAddRooms runs.
 */
package app.houses;

import app.config2.FloatRange;

import app.random.RandomUtils;

import yo.lib.gl.stage.landscape.parts.HouseSmokePart;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

public class WindowHouse extends SimpleHousePart {

    /**
     * Both ranges are static and shared by every instance; if the drawn values fall inside them,
     * wakeTime (8.5 to 11) always comes before sleepTime (20 to 23).
     */
    private static FloatRange morningTime = new FloatRange(8.5F, 11.0F);
    private static FloatRange eveningTime = new FloatRange(20.0F, 23.0F);

    public WindowHouse(String id, float distance) {
        super(id, distance);

        HouseSmokePart.add(this, 70.0F, 5.0F, 310.0F);
    }

    @Override
    protected void doAddRooms() {
        RoomFactory f = this.myHouse.getRoomFactory();
        // The room built by the id-less livingClassic() is handed to windowClassic under the id
        // w1.
        f.windowClassic(f.livingClassic(), "w1");
        f.livingClassic("w2");
        f.livingClassic("w3");
        f.livingClassic("w4");

        // The window w5 is added as a child of this Room, so it shares the Room's randomized wake
        // and sleep times.
        Room room = new Room(this.myHouse, 2);
        room.wakeTime = RandomUtils.randomFloatInRange(morningTime);
        room.sleepTime = RandomUtils.randomFloatInRange(eveningTime);
        room.addChild(new SimpleWindow(room, "w5"));
    }

}
