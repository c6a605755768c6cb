package rs.lib.mp.event;

/**
 * An ObservableValue under the name its callers use.
 */
public class MutableLiveEvent<T> extends ObservableValue<T> {
    public MutableLiveEvent() {
        super();
    }

    public MutableLiveEvent(T value) {
        super(value);
    }
}
