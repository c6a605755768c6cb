/*
 * A house part with no rooms: doAddRooms is empty, so only the base part is built.
 */
package app.houses;

import yo.lib.gl.town.house.SimpleHousePart;

public class EmptyHouse extends SimpleHousePart {
    public EmptyHouse(String id, float xHouse) {
        super(id, xHouse);
    }

    protected void doAddRooms() {
    }
}
