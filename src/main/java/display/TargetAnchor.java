package display;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

/**
 * Where a figure goes on the display tree: attachTo() adds it to the container.
 */
public class TargetAnchor {
    public DisplayObjectContainer container;

    public void attachTo(DisplayObject target) {
        if (container == null) throw new IllegalStateException("container is null");
        if (target.parent == container) return;
        container.addChild(target);
    }
}
