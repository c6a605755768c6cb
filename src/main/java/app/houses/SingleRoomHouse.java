/*
 * A house part with exactly one room, a classic living room w1, and no smoke.
 */
package app.houses;

import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public class SingleRoomHouse extends SimpleHousePart {
    public SingleRoomHouse(String id, float distance) {
        super(id, distance);
    }

    @Override
    protected void doAddRooms() {
        RoomFactory f = this.myHouse.getRoomFactory();
        f.livingClassic("w1");
    }
}
