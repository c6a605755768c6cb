package landscape.tree;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * The big tree of the foreground landscape: a static object of the sprite tree ("tree_mc"), lit
 * for its distance and snow-covered in winter.
 */
public class TreePart extends StaticObjectPart {
    public TreePart() {
        super("tree_mc", 300.0F);
        setParallaxDistance(300.0F);
        snowInWinter = true;
    }
}
