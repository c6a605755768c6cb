package rs.lib.mp.event;

/**
 * An ObservableValue under the name its callers use.
 */
public class EventValue<T> extends ObservableValue<T> {
    public EventValue() {
        super();
    }

    public EventValue(T value) {
        super(value);
    }
}
