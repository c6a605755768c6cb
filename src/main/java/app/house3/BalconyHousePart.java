/*
 * Lays out a house part of seven named classic living rooms plus one room with window "w8" and an
 * entry door. The constructor also attaches a BalconyMenSpawner child part. The door room is kept
 * so that getRoom can return it.
 */
package app.house3;

import rs.lib.mp.pixi.Matrix2;

import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

public class BalconyHousePart extends SimpleHousePart {

    public Door door;
    private BalconyMenSpawner balcony;
    private Room room;

    public BalconyHousePart(String name, float vectorScale) {
        super(name, vectorScale);
        // The spawner is added at construction, before doAddRooms has built any room.
        balcony = new BalconyMenSpawner();
        add(balcony);
    }

    /**
     * Returns null until doAddRooms has run.
     */
    public Room getRoom() {
        return room;
    }

    @Override
    protected void doAddRooms() {
        RoomFactory roomFactory = myHouse.getRoomFactory();
        roomFactory.livingClassic("w1");
        roomFactory.livingClassic("w2");
        roomFactory.livingClassic("w3");
        roomFactory.livingClassic("w4");
        roomFactory.livingClassic("w5");
        roomFactory.livingClassic("w6");
        roomFactory.livingClassic("w7");
        room = new Room(myHouse, 2);
        // Fixed times, not drawn from a range; the sleep value 1 is numerically below the wake
        // value 9.
        room.wakeTime = 9f;
        room.sleepTime = 1f;
        room.addChild(new SimpleWindow(room, "w8"));
        door = new Door(room);
        door.openSoundName = "door_open-02";
        door.closeSoundName = "door_close-01";
        door.enterScreenPoint = new Matrix2(450 * getVectorScale(), 1147 * getVectorScale());
        door.getController().setMaxAngle(120);
        door.getController().setPivotAxis(2);
        room.addChild(door);
    }
}
