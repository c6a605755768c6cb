/*
 * Maps 0 to 11 and -1 to 10. Every other value passes through unchanged.
 */
package app.share;

public final class ValueMapper {
    public static final int mapValue(int from) {
        if (from == 0) {
            return 11;
        } else if (from == -1) {
            return 10;
        } else {
            return from;
        }
    }
}
