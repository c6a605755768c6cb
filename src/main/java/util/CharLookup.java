package util;

public final class CharLookup {
    public static final byte byteOf(char c) {
        return c < '~' ? CharTables.byteTable[c] : (byte) 0;
    }

    public static final char charOf(int b) {
        return b < 117 ? CharTables.charTable[b] : '\u0000';
    }
}
