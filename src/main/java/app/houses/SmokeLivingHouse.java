/*
 * Two classic living rooms, w1 and w2, plus smoke added in the constructor with 310 as the last
 * argument, matching the distance SecondLineLandscape uses.
 */
package app.houses;

import yo.lib.gl.stage.landscape.parts.HouseSmokePart;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public class SmokeLivingHouse extends SimpleHousePart {
    public SmokeLivingHouse(String id, float distance) {
        super(id, distance);
        HouseSmokePart.add(this, 37.0F, 4.0F, 310.0F);
    }

    @Override
    protected void doAddRooms() {
        RoomFactory f = this.myHouse.getRoomFactory();
        f.livingClassic("w1");
        f.livingClassic("w2");
    }
}
