/*
 * Keeps a typed value and an active flag behind final accessors, plus a changedSignal dispatcher
 * for listeners. Subclasses supply the work in perform().
 */
package app.state2;

import rs.lib.mp.event.EventDispatcher;

public abstract class StatefulTask<T> {
    private T value;
    private boolean active;

    public EventDispatcher<Boolean> changedSignal = new EventDispatcher<Boolean>(false);

    public abstract void perform();

    public final T getValue() {
        return this.value;
    }

    public final boolean isActive() {
        return this.active;
    }

    public final void setSuspended(boolean inValue) {
    }

    public final void setValue(T inValue) {
        this.value = inValue;
    }

    public final void setActive(boolean value) {
        this.active = value;
    }
}
