package app.actionmode;

/**
 * A text option: its label and whether it can be chosen.
 */
public final class TextOption {
    public String label;
    public boolean enabled;
    /** Shown at all. */
    public boolean isVisible;
    /** Second line under the label (the chosen value). */
    public String summary;
}
