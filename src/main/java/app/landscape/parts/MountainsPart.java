/*
 * Builds four snow-covered static mountain parts, "mountain1" to "mountain4", each sized from
 * mountainSizes.
 */
package app.landscape.parts;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class MountainsPart extends LandscapePart {
    public static double[] mountainSizes = new double[]{2500.0, 4000.0, 6000.0, 12000.0};


    public MountainsPart() {
        for (int i = 0; i < mountainSizes.length; i++) {
            float mountainSize = (float) mountainSizes[i];
            // For example, index 3 gives "mountain4" with size 12000.
            StaticObjectPart one = new StaticObjectPart("mountain" + (i + 1), mountainSize);

            one.snowInWinter = true;
            add(one);
        }
    }
}
