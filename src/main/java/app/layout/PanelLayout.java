package app.layout;

/**
 * A panel's column: items top to bottom with a gap, inside the padding; setAlignment takes the
 * column alignment (4 left, 5 centre, 6 right, 7 stretch).
 */
public class PanelLayout extends LayoutStyle {
    public PanelLayout() {
        super(VERTICAL);
        setAlign(4);
    }
}
