/*
 * Builds six garland parts in three pairs, each pair sharing one style and timing setup, all
 * placed at distance 225 and added as children of this part.
 */
package app.landscape.content;

import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class GarlandGroup extends LandscapePart {
    private static final String[] lampGarlands = new String[]{"GarlandLamps", "GarlandHouse3"};
    private static final String[] houseGarlands = new String[]{"GarlandHouse2", "GarlandFineFood"};
    private static final String[] treeGarlands = new String[]{"GarlandTree4", "GarlandTree5"};

    public GarlandGroup() {
        // Only the lamp pair sets a period. The house pair sets offPhase and frameFraction but
        // keeps GarlandPart's own period, and the tree pair keeps GarlandPart's values for all
        // three fields.
        int l = lampGarlands.length;
        for (int i = 0; i < l; i++) {
            String name = lampGarlands[i];
            GarlandPart part = new GarlandPart(name);
            part.setDistance(225.0f);
            part.period = 2000;
            part.offPhase = 0.3f;
            part.frameFraction = 0.5f;
            part.setStyle(1);
            this.add(part);
        }
        l = houseGarlands.length;
        for (int i = 0; i < l; i++) {
            String name = houseGarlands[i];
            GarlandPart part = new GarlandPart(name);
            part.setDistance(225.0f);
            part.setStyle(4);
            part.offPhase = 0.2f;
            part.frameFraction = 0.5f;
            this.add(part);
        }
        l = treeGarlands.length;
        for (int i = 0; i < l; i++) {
            String name = treeGarlands[i];
            GarlandPart part = new GarlandPart(name);
            part.setDistance(225.0f);
            part.setStyle(2);
            this.add(part);
        }
    }
}
