package http2;

import java.util.Arrays;

public final class Settings2 {
    /**
     * Returned when setting 7 was never set.
     */
    private static final int DEFAULT_INITIAL_WINDOW_SIZE = 65535;
    private int flags;
    /**
     * Ten slots indexed by setting id; bit id of flags records whether slot id holds a set value.
     */
    private final int[] values = new int[10];

    void clear() {
        this.flags = 0;
        Arrays.fill(this.values, 0);
    }

    /**
     * Returns the raw slot even when unset, so callers should check isSet first; ids outside 0..9
     * throw.
     */
    int get(int inId) {
        return this.values[inId];
    }

    /**
     * Yields -1 unless id 1 is set (flag bit 2 is 1 << 1).
     */
    int getHeaderTableSize() {
        int outId = -1;
        if ((this.flags & 2) != 0) {
            outId = this.values[1];
        }
        return outId;
    }

    int getInitialWindowSize() {
        int outId = DEFAULT_INITIAL_WINDOW_SIZE;
        if ((this.flags & 128) != 0) {
            outId = this.values[7];
        }
        return outId;
    }

    /**
     * Falls back to the caller's default unless id 4 is set (bit 16 is 1 << 4).
     */
    int getMaxFrameSize(int inId) {
        int outId = inId;
        if ((this.flags & 16) != 0) {
            outId = this.values[4];
        }
        return outId;
    }

    int getMaxConcurrentStreams(int inId) {
        int outId = inId;
        if ((this.flags & 32) != 0) {
            outId = this.values[5];
        }
        return outId;
    }

    boolean isSet(int inId) {
        return (1 << inId & this.flags) != 0;
    }

    /**
     * Copies only the ids set in inOther; ids unset there keep their current value here.
     */
    void merge(Settings2 inOther) {
        int id = 0;
        while (id < 10) {
            if (inOther.isSet(id)) {
                set(id, inOther.get(id));
            }
            id++;
        }
    }

    /**
     * Ids outside 0..9 are silently ignored, leaving flags and values unchanged.
     */
    Settings2 set(int inId, int inValue) {
        if (inId >= 0) {
            int[] arrayOfInt = this.values;
            if (inId < arrayOfInt.length) {
                this.flags |= 1 << inId;
                arrayOfInt[inId] = inValue;
                return this;
            }
        }
        return this;
    }

    /**
     * Number of distinct ids set, not the highest id.
     */
    int size() {
        return Integer.bitCount(this.flags);
    }
}
