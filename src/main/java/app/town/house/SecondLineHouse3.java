/*
 * Declares a second-row house whose doAddRooms hook fetches the room factory but adds no rooms.
 */
package app.town.house;

import yo.lib.gl.town.house.SimpleHousePart;

public class SecondLineHouse3 extends SimpleHousePart {


	public SecondLineHouse3(String name, float distance) {
		super(name, distance);
	}

	@Override
	protected void doAddRooms() {
		myHouse.getRoomFactory();
	}
}
