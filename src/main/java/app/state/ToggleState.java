/*
 * Holds one process-wide flag that starts false, with a shared dispatcher for change events.
 */
package app.state;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;

/**
 * Global on/off flag; listeners of onChange hear about every change.
 */
public final class ToggleState {
    private static boolean enabled = false;

    public static final ToggleState instance = new ToggleState();

    private ToggleState() {

    }

    public static final boolean isEnabled() {
        return enabled;
    }

    public static final void setEnabled(boolean newValue) {
        // Setting the current value again returns early, so no event is sent.
        if (enabled == newValue) return;
        enabled = newValue;
        onChange.dispatch(null);
    }

    /**
     * This is static and shared by every caller; the instance getter below only exposes it.
     */
    private static EventDispatcher<Event> onChange = new EventDispatcher<Event>(false);

    public final EventDispatcher<Event> getOnChange() {
        return onChange;
    }
}
