package app.layout;

/**
 * Items in one row, left to right, centred vertically.
 */
public class SimpleLayoutStyle extends LayoutStyle {
    public SimpleLayoutStyle() {
        super(HORIZONTAL);
        setAlign(2);
    }
}
