package app.layout;

import layout.LayoutAlgorithm;

/**
 * Base of the app's own container layouts: a box layout (see LayoutAlgorithm) with its settings
 * chosen by the subclass.
 */
public class LayoutStyle extends LayoutAlgorithm {
    public LayoutStyle(int orientation) {
        this.orientation = orientation;
    }

    public void setAlignment(int value) {
        setAlign(value);
    }
}
