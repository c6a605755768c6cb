/*
 * The house with the most rooms in this set: one classic attic, w0, followed by six classic living
 * rooms, w1 to w6, all created through the owning house's room factory.
 */
package app.houses;

import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public class LongLivingHouse extends SimpleHousePart {

    public LongLivingHouse(String id, float distance) {
        super(id, distance);
    }

    @Override
    protected void doAddRooms() {
        RoomFactory f = this.myHouse.getRoomFactory();
        f.atticClassic("w0");
        f.livingClassic("w1");
        f.livingClassic("w2");
        f.livingClassic("w3");
        f.livingClassic("w4");
        f.livingClassic("w5");
        f.livingClassic("w6");
    }
}
