/*
 * A three-room house: classic attic w0, classic living room w1 and an empty living room w2,
 * created in that order through the room factory.
 */
package app.houses;

import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public class SmallHouse extends SimpleHousePart {
    public SmallHouse(String id, float distance) {
        super(id, distance);
    }

    @Override
    protected void doAddRooms() {
        RoomFactory f = this.myHouse.getRoomFactory();
        f.atticClassic("w0");
        f.livingClassic("w1");
        f.livingEmpty("w2");
    }
}
