/*
 * Builds nine snow-covered static fir parts named "fir1" to "fir9", one for each entry of
 * firSizes.
 */
package app.landscape.parts;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class FirStaticPart extends LandscapePart {
    public static double[] firSizes = new double[]{1000.0, 1000, 1000, 900, 700, 700, 500, 600, 500};


    public FirStaticPart() {
        for (int i = 0; i < firSizes.length; i++) {
            float firSize = (float) firSizes[i];
            // Names are one-based, so index 0 gives "fir1" with size 1000 and index 8 gives "fir9"
            // with size 500.
            StaticObjectPart one = new StaticObjectPart("fir" + (i + 1), firSize);
            one.snowInWinter = true;
            add(one);
        }
    }
}
