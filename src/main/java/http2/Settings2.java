/*
 * Holds up to ten HTTP/2 setting values indexed by id, with bit (1 << id) of flags recording which
 * ids were set. The getters return a default for any id whose bit is clear, and merge copies only
 * the set ids.
 */
package http2;

import java.util.Arrays;

public final class Settings2 {
    private static final int DEFAULT_INITIAL_WINDOW_SIZE = 65535;
    private int flags;
    /**
     * Indices 0 to 9; set ignores any id outside this range.
     */
    private final int[] values = new int[10];

    void clear() {
        this.flags = 0;
        Arrays.fill(this.values, 0);
    }

    /**
     * Returns the raw slot even when the id is unset, which is 0 after clear or construction.
     */
    int get(int id) {
        return this.values[id];
    }

    int getHeaderTableSize() {
        int value = -1;
        // Bit 2 is 1 << 1, so this reads id 1; it returns -1 when unset.
        if ((this.flags & 2) != 0) {
            value = this.values[1];
        }
        return value;
    }

    int getInitialWindowSize() {
        int value = DEFAULT_INITIAL_WINDOW_SIZE;
        // Bit 128 is 1 << 7, so this reads id 7; it returns 65535 when unset.
        if ((this.flags & 128) != 0) {
            value = this.values[7];
        }
        return value;
    }

    /**
     * Falls back to the caller's default unless id 5 is set (bit 32 is 1 << 5).
     */
    int getMaxFrameSize(int defaultValue) {
        int value = defaultValue;
        if ((this.flags & 32) != 0) {
            value = this.values[5];
        }
        return value;
    }

    int getMaxConcurrentStreams(int defaultValue) {
        int value = defaultValue;
        // Bit 16 is 1 << 4, so this reads id 4.
        if ((this.flags & 16) != 0) {
            value = this.values[4];
        }
        return value;
    }

    boolean isSet(int id) {
        return (1 << id & this.flags) != 0;
    }

    /**
     * Copies only the ids set in other; ids unset there keep their current value here.
     */
    void merge(Settings2 other) {
        int id = 0;
        while (id < 10) {
            if (other.isSet(id)) {
                set(id, other.get(id));
            }
            id++;
        }
    }

    Settings2 set(int id, int value) {
        // An out-of-range id is dropped silently, and this is still returned for chaining.
        if (id >= 0) {
            int[] arrayOfInt = this.values;
            if (id < arrayOfInt.length) {
                this.flags |= 1 << id;
                arrayOfInt[id] = value;
                return this;
            }
        }
        return this;
    }

    int size() {
        // After set(1, x) and set(7, y), flags is 130 (binary 10000010), so size is 2.
        return Integer.bitCount(this.flags);
    }
}
