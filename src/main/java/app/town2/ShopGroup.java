/*
 * Groups the shop house with an orange tree, a fruit stall and a second bench at distance 245; the
 * bench is added but hidden, and the shop copies the group's visibility.
 */
package app.town2;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class ShopGroup extends LandscapePart {
    public ShopHouse shop;

    public ShopGroup() {
        super(null);

        //shop stuff
        add(shop = new ShopHouse("shop", 245));
        shop.setVisible(getVisible());
        add(new StaticObjectPart("orangeTree", 245));
        LandscapePart bench2 = new StaticObjectPart("bench2", 245);
        add(bench2);
        bench2.setVisible(false);
        add(new StaticObjectPart("fruitStall", 245));
    }
}
