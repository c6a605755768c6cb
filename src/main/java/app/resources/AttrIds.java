/*
 * Holds two integer attribute id constants, which the compiler inlines into callers.
 */
package app.resources;

public final class AttrIds {
    public static final int attrFirst = 2130771996;
    public static final int attrSecond = 2130771997;
}
