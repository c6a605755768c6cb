/*
 * Builds a house part of three attic rooms, one empty living room and three classic living rooms,
 * one of which holds windows "w5" and "w6". A last room has three windows and the entry door, with
 * times drawn from the static ranges. The constructor registers a smoke part on this part.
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
import yo.lib.gl.town.house.window.ClassicWindowBox;
import yo.lib.gl.town.house.window.SimpleWindow;
import yo.lib.gl.town.house.window.Window;

public class ChimneyWindowHousePart extends SimpleHousePart {
    private static FloatRange wakeRange = new FloatRange(10.5f, 11f);
    /**
     * Shared by every instance; each construction of the door room draws its own sleep time.
     */
    private static FloatRange sleepRange = new FloatRange(23, 1);
    public Door door;

    public ChimneyWindowHousePart(String name, float vectorScale) {
        super(name, vectorScale);
        HouseSmokePart.add(this, 71f, 14f, 225f);
    }

	@Override
	protected void doAddRooms() {
        RoomFactory roomFactory = myHouse.getRoomFactory();
        roomFactory.atticClassic("w1");
        roomFactory.atticClassic("w2");
        roomFactory.atticClassic("w3");
        roomFactory.livingEmpty("w4");
        Room room1 = roomFactory.livingClassic();
        roomFactory.addSimpleWindow(room1, "w5");
        // The window is kept only so that it can be passed to ClassicWindowBox.
        Window window = roomFactory.addSimpleWindow(room1, "w6");
        // The new box is stored nowhere; only its constructor call, given the window, has an
        // effect here.
        new ClassicWindowBox(window);
        roomFactory.livingClassic("w7");
        roomFactory.livingClassic("w8");

        Room room2 = new Room(myHouse, 2);
        room2.wakeTime = RandomUtils.randomFloatInRange(wakeRange);
        room2.sleepTime = RandomUtils.randomFloatInRange(sleepRange);
        room2.addChild(new SimpleWindow(room2, "w9"));
        room2.addChild(new SimpleWindow(room2, "w10"));
        room2.addChild(new SimpleWindow(room2, "w11"));
        door = new Door(room2);
        door.openSoundName = "door_open-01";
        door.closeSoundName = "door_close-01";
        // At a vector scale of 0.5, the entry point is (406.5, 573.5).
        door.enterScreenPoint = new Matrix2(813 * getVectorScale(), 1147 * getVectorScale());
        door.getController().setMaxAngle(120);
        door.getController().setPivotAxis(2);
        room2.addChild(door);
    }
}
