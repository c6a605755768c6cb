/*
 * Groups two compile-time int constants, rowLayout and cellLayout.
 */
package app.storage;

public final class LayoutIds {

    public static final int rowLayout = 2131558747;
    public static final int cellLayout = 2131558818;
}
