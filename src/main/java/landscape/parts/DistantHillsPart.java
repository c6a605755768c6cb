/*
 * Builds a part named distantHills_mc from four static hill layers, one per entry in distances,
 * each with parallax at its own distance and snow in winter.
 */
package landscape.parts;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public final class DistantHillsPart extends LandscapePart {
    private final float[] distances = {3000f, 9000f, 15000f, 20000f};

    public DistantHillsPart() {
        super("distantHills_mc");

        for (int i = 0; i < distances.length; i++) {
            float distance = distances[i];
            // Index i maps to hill(i+1)_mc, so hill1_mc sits at 3000 and hill4_mc at 20000.
            String name = "hill" + (i + 1) + "_mc";
            StaticObjectPart part = new StaticObjectPart(name, distance);
            part.setParallaxDistance(distance);
            part.snowInWinter = true;
            add(part);
        }
    }

}
