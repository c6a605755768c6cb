/*
 * Groups eight static parts named tree1 through tree8, each created at distance 900 with
 * snowInWinter set to true.
 */
package app.halloween;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class TreesPart extends LandscapePart {
    public TreesPart() {
        super("trees");
        for (int i = 0; i < 8; i++) {
            StaticObjectPart item = new StaticObjectPart("tree" + (i + 1), 900);
            item.snowInWinter = true;
            add(item);
        }
    }
}
