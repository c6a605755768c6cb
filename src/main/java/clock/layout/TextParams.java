/*
 * Holds one clock text part's pixel size and top, bottom and left padding, as built for the
 * "99:99" time and "AM" marker.
 */
package clock.layout;

/**
 * Parameters of the particular part of the text
 */

public final class TextParams {
    public int textSize;

    @Override
    public String toString() {
        return "top=" + paddingTop
                + ", bottom=" + paddingBottom
                + ", left=" + paddingLeft
                + ", textSize=" + textSize
                ;
    }

    public int paddingTop;
    public int paddingBottom;
    public int paddingLeft;
}
