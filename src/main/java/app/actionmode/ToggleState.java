/*
 * Three public flags; the one-argument constructor sets only active, and the others start false.
 */
package app.actionmode;

public final class ToggleState {
    public boolean active;
    public boolean highlighted;
    public boolean pinned;

    public ToggleState() {

    }

    public ToggleState(boolean active) {
        this.active = active;
    }
}
