/*
 * Holds a single compile-time int constant, colorRes.
 */
package app.storage;

public final class ColorIds {

    public static final int colorRes = 2131034124;
}
