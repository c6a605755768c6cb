package lang;

/**
 * The result type of an action run only for its effect; no value exists, actions return null.
 */
public final class VoidValue {
    private VoidValue() {
    }
}
