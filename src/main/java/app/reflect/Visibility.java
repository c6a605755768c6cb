/*
 * Lists the four visibility levels that a Callable reports.
 */
package app.reflect;

public enum Visibility {

    PUBLIC,
    PROTECTED,
    INTERNAL,
    PRIVATE;
}
