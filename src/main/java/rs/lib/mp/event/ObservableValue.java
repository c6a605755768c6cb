package rs.lib.mp.event;

/**
 * A value that tells its listeners about every new value. Listeners get the value itself.
 */
public class ObservableValue<T> extends EventDispatcher<T> {
    private T value;

    public ObservableValue() {
        super(false);
    }

    public ObservableValue(T value) {
        super(false);
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    /**
     * Stores the value and sends it to the listeners, also when it equals the old one.
     */
    public void setValue(T value) {
        this.value = value;
        dispatch(value);
    }

    public final void set(T value) {
        setValue(value);
    }

    public final void addItem(T value) {
        setValue(value);
    }

    public final void addObserver(EventListener<T> listener) {
        add2(listener);
    }

    public final void removeObserver(EventListener<T> listener) {
        remove3(listener);
    }

    public final void removeAllListeners() {
        clear2();
    }
}
