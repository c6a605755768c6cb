package app.eraser;

/**
 * The host of the photo editor steps: collects the result params (for example
 * "param_landscape_updated") that go back to the editor's caller.
 */
public interface ParamsHolder {
    void putParam(String key, boolean value);

    /** A flag set by a step or passed in by the caller; defaultValue when neither has it. */
    boolean getBoolean(String key, boolean defaultValue);
}
