/*
 * Assembles the "secondLine" landscape part: it sets the part's distance and vertical parallax
 * distance, then adds ten house parts, a town-hall clock part and a garland, in that order.
 */
package app.houses;

import app.house.ClockHousePart;

import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;

import yo.lib.mp.gl.landscape.core.LandscapePart;

public class SecondLineLandscape extends LandscapePart {

    public SecondLineLandscape() {
        super("secondLine");
        this.setDistance(310.0F);
        // The vertical parallax distance, 400, is set on its own and differs from the 310 distance
        // above.
        yParallaxDistance = 400.0F;

        // Every house gets 310, the same value passed to setDistance, and each id is distinct
        // within this part.
        add(new EmptyHouse("second_line_house_1", 310.0F));
        add(new AtticLivingHouse("second_line_house_2", 310.0F));
        add(new LongLivingHouse("second_line_house_3", 310.0F));
        add(new SmallHouse("second_line_house_4", 310.0F));
        add(new SmokeLivingHouse("second_line_house_5", 310.0F));
        add(new LivingHouseFive("second_line_house_6", 310.0F));
        add(new LivingHouseThree("second_line_house_7", 310.0F));
        add(new WindowHouse("second_line_house_8", 310.0F));
        add(new SingleRoomHouse("second_line_house_9", 310.0F));
        add(new ChurchHouse("church", 310.0F));

        ClockHousePart clockHousePart = new ClockHousePart("town_hall");
        add(clockHousePart);

        GarlandPart garlandPart = new GarlandPart("GarlandTownhall");
        garlandPart.setStyle(2);
        add(garlandPart);
    }
}
