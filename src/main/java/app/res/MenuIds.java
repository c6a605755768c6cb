/*
 * Resolves the one menu id by name when the class loads; it is 0 if absent.
 */
package app.res;

/**
 * Menu resource ids.
 */
public final class MenuIds {
    public static final int location_properties = ResourceNames.id("menu", "location_properties");

    private MenuIds() {
    }
}
