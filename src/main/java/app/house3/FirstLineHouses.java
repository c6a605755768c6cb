/*
 * Assembles the first row of houses as one landscape part: seven differently built house parts,
 * each 225 wide and named first_line_house_1 to first_line_house_7, are added in that order. Each
 * is also kept in a typed field so callers can reach a specific house, such as house6 and its
 * door.
 */
package app.house3;

import yo.lib.mp.gl.landscape.core.LandscapePart;

public class FirstLineHouses extends LandscapePart {
	public ShopHousePart house1;
	public ApartmentHousePart house2;
	public BalconyHousePart house3;
	public ChimneyWindowHousePart house4;
	public ChimneyHousePart house5;
	public DoorHousePart house6;
	public WindowHousePart house7;

	public FirstLineHouses() {
		add(this.house1 = new ShopHousePart("first_line_house_1", 225.0F));
		add(this.house2 = new ApartmentHousePart("first_line_house_2", 225.0F));
		add(this.house3 = new BalconyHousePart("first_line_house_3", 225.0F));
		add(this.house4 = new ChimneyWindowHousePart("first_line_house_4", 225.0F));
		add(this.house5 = new ChimneyHousePart("first_line_house_5", 225.0F));
		add(this.house6 = new DoorHousePart("first_line_house_6", 225.0F));
		add(this.house7 = new WindowHousePart("first_line_house_7", 225.0F));
	}
}
