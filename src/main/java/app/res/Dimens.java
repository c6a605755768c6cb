/*
 * Looks up the dimension resource ids by name through ResourceNames when the class loads; each
 * field is 0 if its dimension does not exist.
 */
package app.res;

/**
 * Dimension resource ids.
 */
public final class Dimens {
    public static final int cellWidth = ResourceNames.id("dimen", "cell_width");
    public static final int gridPadding = ResourceNames.id("dimen", "grid_padding");
    public static final int paddingLeft = ResourceNames.id("dimen", "padding_left");
    public static final int paddingRight = ResourceNames.id("dimen", "padding_right");
    public static final int paddingVertical = ResourceNames.id("dimen", "padding_vertical");
    public static final int thumbnailSize = ResourceNames.id("dimen", "thumbnail_size");

    private Dimens() {
    }
}
