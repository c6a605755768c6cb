/*
 * Mountain layer with one static part per entry of mountainDistances, each using its distance as
 * its parallax distance too.
 */
package landscapes;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class MountainsLandscape extends LandscapePart {
    /**
     * Public and non-final, so changing it before construction changes which parts get built.
     */
    public static float[] mountainDistances = new float[]{1000, 2000, 5000, 7000, 10000};

    public MountainsLandscape() {
        super("mountains_mc");

        for (int i = 0; i < MountainsLandscape.mountainDistances.length; i++) {
            float distance = MountainsLandscape.mountainDistances[i];
            // Names are one-based: index 0 becomes mountain1_mc at distance 1000.
            String path = "mountain" + ((i + 1)) + "_mc";
            LandscapePart o = new StaticObjectPart(path, distance);
            o.setParallaxDistance(distance);
            this.add(o);
        }
    }

}
