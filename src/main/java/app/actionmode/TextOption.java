package app.actionmode;

/**
 * A text option: its label and whether it can be chosen.
 */
public final class TextOption {
    public String label;
    public boolean enabled;
}
