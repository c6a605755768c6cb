/*
 * A house part whose room factory adds classic attic rooms w1 and w2 and classic living room w3,
 * with smoke attached in the constructor.
 */
package app.houses;

import yo.lib.gl.stage.landscape.parts.HouseSmokePart;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public class AtticLivingHouse extends SimpleHousePart {

    public AtticLivingHouse(String id, float distance) {
        super(id, distance);
        // The last argument, 310, equals the distance SecondLineLandscape passes for every house
        // it adds.
        HouseSmokePart.add(this, 85.0F, 10.0F, 310.0F);
    }

    @Override
    protected void doAddRooms() {
        RoomFactory f = this.myHouse.getRoomFactory();
        f.atticClassic("w1");
        f.atticClassic("w2");
        f.livingClassic("w3");
    }
}
