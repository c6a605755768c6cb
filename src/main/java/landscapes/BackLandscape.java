/*
 * Back land layer at distance 300 with two children: ground_mc as an air-covered part and trees_mc
 * as a static object at 300. SeasonalLandscape also sets its parallax to 300.
 */
package landscapes;

import yo.lib.gl.stage.landscape.parts.AirCoveredPart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class BackLandscape extends LandscapePart {

    public BackLandscape() {
        super("backLand_mc");
        this.setDistance(300);
        LandscapePart air = new AirCoveredPart("ground_mc", 150, 300);
        this.add(air);
        LandscapePart trees = new StaticObjectPart("trees_mc", 300);
        this.add(trees);

    }

}
