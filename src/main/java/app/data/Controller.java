package app.data;

/**
 * A loaded object together with what it was loaded into: value is the object a converter made.
 */
public class Controller {
    private final Object value;

    public Controller(Object value) {
        this.value = value;
    }

    public final Object getValue() {
        return value;
    }
}
