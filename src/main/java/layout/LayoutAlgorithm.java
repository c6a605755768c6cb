package layout;

import java.util.ArrayList;

import rs.lib.mp.pixi.DisplayObject;

/**
 * Both implementations accept null bounds, which then use the same defaults as a new LayoutBounds.
 * A null res makes them allocate a new result; otherwise they fill res and return it.
 */
public interface LayoutAlgorithm {
  LayoutResult layout (ArrayList<DisplayObject> items, LayoutBounds bounds, LayoutResult res);
}
