/*
 * Holds one mutable enabled flag and has no behavior.
 */
package app.settings;

public final class Flags {
    public boolean enabled;
}
