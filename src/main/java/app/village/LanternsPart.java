/*
 * Adds four lantern children named lantern1_mc through lantern4_mc.
 */
package app.village;

import yo.lib.mp.gl.landscape.core.LandscapePart;

public class LanternsPart extends LandscapePart {
    public LanternsPart() {
        for (int i = 0; i < 4; i++) {
            add(new LanternPart("lantern" + (i + 1) + "_mc"));
        }
    }
}
