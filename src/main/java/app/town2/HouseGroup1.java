/*
 * Groups the first street-line ChimneyHouse with its bush, fence and three thuya static parts, all
 * at distance 245; the house is public and copies the group's visibility.
 */
package app.town2;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class HouseGroup1 extends LandscapePart {
    public ChimneyHouse house;

    public HouseGroup1() {
        super(null);

        //first house
        add(house = new ChimneyHouse("first_line_house_1", 245));
        house.setVisible(getVisible());

        add(new StaticObjectPart("bush1", 245));
        add(new StaticObjectPart("fence1", 245));
        add(new StaticObjectPart("thuya1", 245));
        add(new StaticObjectPart("thuya2", 245));
        add(new StaticObjectPart("thuya3", 245));
    }
}
