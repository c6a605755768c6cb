/*
 * Holds two float values fixed at construction and read back through getters.
 */
package app.util;

public final class FloatPair {
    private final float first;
    private final float second;

    public FloatPair(float first2, float second2) {
        this.first = first2;
        this.second = second2;
    }

    public final float getSecond() {
        return this.second;
    }

    public final float getFirst() {
        return this.first;
    }
}
