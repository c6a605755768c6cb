/*
 * Holds a single integer value id as a compile-time constant.
 */
package app.resources;

public final class ValueIds {
    public static final int valueId = 2131034121;
}
