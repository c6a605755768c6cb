/*
 * A three-room house with classic living rooms w1, w2 and w3, requested in order from the owning
 * house's room factory; it adds no smoke.
 */
package app.houses;

import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public class LivingHouseThree extends SimpleHousePart {
    public LivingHouseThree(String id, float distance) {
        super(id, distance);
    }

    @Override
    protected void doAddRooms() {
        RoomFactory f = this.myHouse.getRoomFactory();
        f.livingClassic("w1");
        f.livingClassic("w2");
        f.livingClassic("w3");
    }
}
