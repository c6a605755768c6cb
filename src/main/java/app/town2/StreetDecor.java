/*
 * Builds the street scenery as one landscape part at distance 245 holding the house, shop, cafe
 * and sale groups. Each group is stored in a public field, added, then made visible.
 */
package app.town2;

import app.street.Drawables;

import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.street.Street;
import yo.lib.mp.gl.landscape.core.LandscapePart;

/**
 * Assembles the street scene, adding all the landscape parts in order
 */
public class StreetDecor extends LandscapePart {
	
	public HouseGroup1 houseGroup1;
	public StreetHouseGroup2 houseGroup2;

	public ShopGroup shopGroup;
	public CafePart cafe;

	public StreetHouseGroup3 houseGroup3;
	public SaleHouseGroup saleHouseGroup;

	public StreetDecor(Drawables drawables, Street street, CarStreet carStreet) {
		setDistance(245);
		add(houseGroup1 = new HouseGroup1());
		houseGroup1.setVisible(true);
		
		// The two street house groups take the drawables and are given the street before being
		// added; the other groups are built without arguments.
		houseGroup2 = new StreetHouseGroup2(drawables);
		houseGroup2.street = street;
		add(houseGroup2);
		houseGroup2.setVisible(true);
		
		add(shopGroup = new ShopGroup());
		shopGroup.setVisible(true);
		
		add(cafe = new CafePart());
		cafe.setVisible(true);
		
		houseGroup3 = new StreetHouseGroup3(drawables);
		houseGroup3.street = street;
		add(houseGroup3);
		houseGroup3.setVisible(true);
		
		add(saleHouseGroup = new SaleHouseGroup());
		saleHouseGroup.setVisible(true);
	}
}
