package rs.lib.mp.event;

/**
 * An ObservableValue under the name its callers use.
 */
public class ObservableProperty<T> extends ObservableValue<T> {
    public ObservableProperty() {
        super();
    }

    public ObservableProperty(T value) {
        super(value);
    }
}
