/*
 * Resolves the action icon drawables and the placeholder by name once, when the class is first
 * loaded, so that first access needs the application context already held by AppContextHolder.
 */
package app.res;

/**
 * Icons of the action-mode actions, one per action bit, and the placeholder image.
 */
public final class ActionKeys {
    /**
     * Each field is 0 when the app has no drawable of that name, so check before using it.
     */
    public static final int actionBit0 = ResourceNames.id("drawable", "action_bit_0");
    public static final int actionBit1 = ResourceNames.id("drawable", "action_bit_1");
    public static final int actionBit4 = ResourceNames.id("drawable", "action_bit_4");
    public static final int actionBit8 = ResourceNames.id("drawable", "action_bit_8");
    public static final int actionBit12 = ResourceNames.id("drawable", "action_bit_12");
    public static final int actionBit16 = ResourceNames.id("drawable", "action_bit_16");
    public static final int actionBit20 = ResourceNames.id("drawable", "action_bit_20");
    public static final int actionBit24 = ResourceNames.id("drawable", "action_bit_24");
    public static final int actionBit28 = ResourceNames.id("drawable", "action_bit_28");
    public static final int placeholder = ResourceNames.id("drawable", "placeholder");

    private ActionKeys() {
    }
}
