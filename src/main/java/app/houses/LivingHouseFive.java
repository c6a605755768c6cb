/*
 * A five-room house: the room factory adds a classic attic as w0, then classic living rooms w1 to
 * w4, in that order, and no smoke is attached.
 */
package app.houses;

import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public class LivingHouseFive  extends SimpleHousePart {
    public LivingHouseFive(String id, float distance) {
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
    }
}
