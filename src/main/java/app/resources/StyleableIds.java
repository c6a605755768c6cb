/*
 * Holds a one-element int array along with zero-valued index and offset constants for reading it.
 */
package app.resources;

public final class StyleableIds {

    public static final int zeroIndex = 0;

    public static final int zeroOffset = 0;

    public static final int[] styleableIds = new int[] {2130969605};
}
