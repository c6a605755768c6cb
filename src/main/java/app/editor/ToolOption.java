/*
 * Mutable holder that pairs an option's display text with its enabled flag.
 */
package app.editor;

public final class ToolOption {
    public String text;
    public boolean enabled;
}
