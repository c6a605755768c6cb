/*
 * Holds a widget width and height compared by value, so sizes with equal dimensions match in
 * equals and hashCode.
 */
package clock.layout;

/**
 * Widget view size
 */
final class WidgetSize {
    /**
     * Width of the widget
     */
    private int width;

    /**
     * Height of the widget
     */
    private int height;

    /**
     * Creates new widget size with given dimensions.
     */
    public WidgetSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final int getHeight() {
        return height;
    }

    public final int getWidth() {
        return width;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof WidgetSize)) return false;
        WidgetSize other = (WidgetSize) obj;
        if (this.width != other.width) return false;
        if (this.height != other.height) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Combines both dimensions, so 100 by 50 hashes to 3150, and equal sizes give equal
        // hashes.
        return width * 31 + height;
    }

    @Override
    public String toString() {
        return "WidgetView(width=" + width + ", height=" + height + ")";
    }
}
