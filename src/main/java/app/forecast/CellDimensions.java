/*
 * Plain mutable holder for a cell's padding, width and height in pixels; each setter stores the
 * value as given, with no range checks or derived fields.
 */
package app.forecast;

public final class CellDimensions {
    private int paddingPx;
    private int widthPx;
    private int heightPx;

    public final int getWidthPx() {
        return widthPx;
    }

    public final void setWidthPx(int value) {
        this.widthPx = value;
    }

    public final int getPaddingPx() {
        return paddingPx;
    }

    public final void setPaddingPx(int value) {
        this.paddingPx = value;
    }

    public final int getHeightPx() {
        return heightPx;
    }

    public final void setHeightPx(int value) {
        this.heightPx = value;
    }
}
