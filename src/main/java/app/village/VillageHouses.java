/*
 * Creates house parts for five of the eight specs, at indices 0, 3, 4, 5 and 6, naming each clip
 * house(index+1)_mc.
 */
package app.village;

import yo.lib.mp.gl.landscape.core.LandscapePart;

public class VillageHouses extends LandscapePart {
    private static final HouseSpec[] HOUSE_SPECS = {new HouseSpec("Müller", 7.0f, 22.0f, true), new HouseSpec("Virtanen", 9.0f, 0.0f), new HouseSpec("Jones", 9.0f, 0.0f), new HouseSpec("Simths", 8.0f, 0.5f, true), new HouseSpec("Tower", 7.0f, 1.5f, false, "tower"), new HouseSpec("Ivanovs", 10.0f, 1.25f, true), new HouseSpec("Martin", 7.5f, 23.25f), new HouseSpec("Novák", 9.0f, 0.0f)};

    public VillageHouses() {
        addHouse(0);
        addHouse(3);
        addHouse(4);
        addHouse(5);
        addHouse(6);
    }

    private void addHouse(int i) {
        // For example, index 4 gives house5_mc with the tower spec, whose light also depends on
        // the day of week.
        add(new House("house" + (i + 1) + "_mc", HOUSE_SPECS[i]));
    }
}
