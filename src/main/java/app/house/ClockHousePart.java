/*
 * Defines a house part that carries a clock part built with the same 310 argument, and fills its
 * house with two classic attic rooms and three empty living rooms.
 */
package app.house;

import yo.lib.gl.town.clock.ClockPart;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public class ClockHousePart extends SimpleHousePart{

    public ClockHousePart(String name) {
        super(name, 310);
        ClockPart clockPart = new ClockPart("clock", 310);
        add(clockPart);
    }

    @Override
    protected void doAddRooms() {
        RoomFactory f = myHouse.getRoomFactory();
        f.atticClassic("w1");
        f.atticClassic("w2");

        f.livingEmpty("w3");
        f.livingEmpty("w4");
        f.livingEmpty("w5");
    }


}
