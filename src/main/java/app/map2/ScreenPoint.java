/*
 * An integer pair of screen coordinates returned by MapProjection, with no setters and with
 * equality based on both coordinates.
 */
package app.map2;

public final class ScreenPoint {
    private int screenX;
    private int screenY;

    public ScreenPoint(int screenX, int screenY) {
        this.screenX = screenX;
        this.screenY = screenY;
    }

    public final int getScreenX() {
        return screenX;
    }

    public final int getScreenY() {
        return screenY;
    }

    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof ScreenPoint))
            return false;
        ScreenPoint so = (ScreenPoint)other;
        if (screenX != so.screenX)
            return false;
        if (screenY != so.screenY)
            return false;
        return true;
    }

    public int hashCode() {
        // Combines the coordinates as x*31+y, so (3,4) gives 97; equal points always get equal
        // hashes, which keeps this consistent with equals.
        return screenX * 31 + screenY;
    }

    public String toString() {
        return "YoScreenPoint(x=" + screenX + ", y=" + screenY + ")";
    }

}
