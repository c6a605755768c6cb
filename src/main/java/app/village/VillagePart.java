/*
 * Root village part on village_mc at distance 200. It groups the palms, houses, lanterns and a
 * static greenBack1_mc object, also at distance 200.
 */
package app.village;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class VillagePart extends LandscapePart {
    public VillagePart() {
        super("village_mc");
        setDistance(200.0f);
        add(new PalmsPart());
        add(new VillageHouses());
        add(new LanternsPart());
        add(new StaticObjectPart("greenBack1_mc", 200.0f));
    }
}
