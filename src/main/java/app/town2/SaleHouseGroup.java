/*
 * Groups the fourth street-line PlainHouse with a for-sale sign and two fence parts at distance
 * 245, exposing the house and copying the group's visibility to it.
 */
package app.town2;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class SaleHouseGroup extends LandscapePart {
    public PlainHouse house;

    public SaleHouseGroup() {
        super(null);
        //fourth house
        add(house = new PlainHouse("first_line_house_4", 245));
        house.setVisible(getVisible());
        add(new StaticObjectPart("signForSale", 245));
        add(new StaticObjectPart("fence10", 245));
        add(new StaticObjectPart("fence11", 245));
    }
}
