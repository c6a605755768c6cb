/*
 * Exposes a fixed list of nine color and alpha setting keys; getKeys returns that same array each
 * time, not a copy.
 */
package app.ui;

public final class ColorSettingKeys {
    static public String[] getKeys() {
        return keys;
    }
    private static final String[] keys = new String[]{"alpha", "color", "backgroundAlpha", "backgroundColor", "denseBackgroundAlpha", "minorColor", "darkBackgroundAlpha", "darkBackgroundColor", "highlightColor"};
}
