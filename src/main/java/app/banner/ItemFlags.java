/*
 * Base type whose subclasses inherit four public, mutable boolean state flags.
 */
package app.banner;

public abstract class ItemFlags {
    public boolean selected;
    public boolean enabled;
    public boolean visible;
    public boolean expanded;
}
