/*
 * Builds the runway scene from a static runway object, a cars part and an AirportPlanes part; the
 * last two are drawn on "ground_mc" at vectorY 865.
 */
package airport2;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class RunawayLandscape extends LandscapePart {
    private final AirportPlanes planesPart;
    public RunawayLandscape() {
        add(new StaticObjectPart("runaway_mc", 200));
        LandscapePart carsPart = new RunawayCarsPart("cars", "ground_mc");
        carsPart.vectorY = 865f;
        add(carsPart);
        planesPart = new AirportPlanes("planes", "ground_mc");
        planesPart.vectorY = 865f;
        add(planesPart);
    }

    public AirportPlanes getPlanesPart() {
        return planesPart;
    }
}
