/*
 * Groups two compile-time int constants, titleAttr and subtitleAttr.
 */
package app.storage;

public final class ThemeIds {

    public static final int titleAttr = 2130771996;
    public static final int subtitleAttr = 2130771997;
}
