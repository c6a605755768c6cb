/*
 * Front land layer at distance 250 with two children: ground_mc as an air-covered part with
 * parallax 250, and agava_mc as a static object with parallax 200. doAttach does nothing.
 */
package landscapes;

import yo.lib.gl.stage.landscape.parts.AirCoveredPart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class FrontLandscape extends LandscapePart {

    public FrontLandscape() {
        super("frontLand_mc");

        this.setDistance(250);

        LandscapePart air = new AirCoveredPart("ground_mc", 10, 250);
        air.setParallaxDistance(250);
        this.add(air);

        LandscapePart agava = new StaticObjectPart("agava_mc", 10);
        agava.setParallaxDistance(200);
        this.add(agava);
    }

    @Override
    protected void doAttach() {
    }
}
