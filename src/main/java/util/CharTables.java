package util;

/**
 * Compact code of the characters 9 ('\t') to 125 ('}'): code = char - 9. byteTable maps a char
 * below '~' to its code (0 for chars below 9), charTable maps a code below 117 back to its char.
 */
public final class CharTables {

    public static final byte[] byteTable = new byte[126];
    public static final char[] charTable = new char[117];

    static {
        for (int c = 9; c < 126; c++) {
            byteTable[c] = (byte) (c - 9);
        }
        for (int b = 0; b < 117; b++) {
            charTable[b] = (char) (b + 9);
        }
    }

    private CharTables() {
    }
}
