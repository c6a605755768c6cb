/*
 * Builds a house part of one attic room and six named classic living rooms. A room named "shop"
 * has window "w7", fixed hours of 9 to 23 and the entry door.
 */
package app.house3;

import rs.lib.mp.pixi.Matrix2;

import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

public class ShopHousePart extends SimpleHousePart {

    public Door door;

    public ShopHousePart(String name, float vectorScale) {
        super(name, vectorScale);
    }

    @Override
    protected void doAddRooms() {
        RoomFactory roomFactory = myHouse.getRoomFactory();
        roomFactory.atticClassic("w0");
        roomFactory.livingClassic("w1");
        roomFactory.livingClassic("w2");
        roomFactory.livingClassic("w3");
        roomFactory.livingClassic("w4");
        roomFactory.livingClassic("w5");
        roomFactory.livingClassic("w6");
        final Room shop = new Room(myHouse, 2);
        // Of the rooms in this package, only this one is given a name.
        shop.name = "shop";
        shop.wakeTime = 9f;
        shop.sleepTime = 23f;
        shop.addChild(new SimpleWindow(shop, "w7"));
        door = new Door(shop);
        door.openSoundName = "door_open-03";
        door.closeSoundName = "door_close-01";
        door.enterScreenPoint = new Matrix2(94 * getVectorScale(), 1141 * getVectorScale());
        // Of the doors built in this package, only this one sets enterRadius.
        door.enterRadius = 4;
        door.getController().setMaxAngle(120);
        door.getController().setPivotAxis(2);
        shop.addChild(door);
    }
}
