/*
 * Groups the left and right foreground ground pieces with four stones, each stone sharing the
 * parallax distance of one foreground side.
 */
package landscape;

import yo.lib.gl.stage.landscape.parts.AirCoveredPart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class StoneForegroundPart extends LandscapePart {
    private static final float[] stoneWidths = new float[]{
            10.0F, 30.0F, 20.0F, 20.0F, 30.0F, 30.0F, 30.0F, 10.0F, 30.0F
    };

    public StoneForegroundPart() {
        AirCoveredPart part = new AirCoveredPart("leftForeground_mc", 10.0F, 400.0F);
        part.setParallaxDistance(200.0F);
        this.add(part);
        part.snowInWinter = true;
        AirCoveredPart rightPart = new AirCoveredPart("rightForeground_mc", 10.0F, 400.0F);
        rightPart.setParallaxDistance(260.0F);
        rightPart.snowInWinter = true;
        this.add(rightPart);
        // Stones 3 and 4 match the left piece at 200; stones 5 and 8 match the right piece at 260.
        this.addStone(3, 200.0F);
        this.addStone(4, 200.0F);
        this.addStone(5, 260.0F);
        this.addStone(8, 260.0F);
    }

    private void addStone(int index, float parallax) {
        // index is 1-based and must be 1 to 9; e.g. addStone(3, 200) uses width 20 and the clip
        // name stone3_mc.
        float width = stoneWidths[index - 1];
        String name = "stone" + index + "_mc";
        StaticObjectPart part = new StaticObjectPart(name, width);
        part.setParallaxDistance(parallax);
        this.add(part);
    }
}
