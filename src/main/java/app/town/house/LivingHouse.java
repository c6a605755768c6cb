/*
 * Defines a plain dwelling whose doAddRooms hook fills window containers w1 to w3 with classic
 * living rooms from the house's room factory.
 */
package app.town.house;

import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public class LivingHouse extends SimpleHousePart {

	public LivingHouse(String name, float distance) {
		super(name, distance);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory f = myHouse.getRoomFactory();
		f.livingClassic("w1");
		f.livingClassic("w2");
		f.livingClassic("w3");
	}
}
