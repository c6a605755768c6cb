/*
 * A house part made of three classic attic rooms, w1 to w3, from the owning house's room factory,
 * with smoke attached when it is constructed.
 */
package app.houses;

import yo.lib.gl.stage.landscape.parts.HouseSmokePart;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public class ChurchHouse extends SimpleHousePart {

    public ChurchHouse(String id, float distance) {
        super(id, distance);
        HouseSmokePart.add(this,57.0F, 98.0F, 310.0F);
    }

    @Override
    protected void doAddRooms() {
        RoomFactory f = this.myHouse.getRoomFactory();
        f.atticClassic("w1");
        f.atticClassic("w2");
        f.atticClassic("w3");
    }
}
