/*
 * Holds an immutable name/value pair compared by value, with names matched case-sensitively.
 * toString renders it as "name: value".
 */
package http2;

/**
 * One header field of a frame: a name and its value.
 */
public final class Header {
    public final String name;
    public final String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        // Both fields are dereferenced here and in hashCode, so a header made with a null name or
        // value throws NullPointerException.
        if (!(other instanceof Header)) return false;
        Header h = (Header) other;
        return name.equals(h.name) && value.equals(h.value);
    }

    @Override
    public int hashCode() {
        return 31 * name.hashCode() + value.hashCode();
    }

    @Override
    public String toString() {
        return name + ": " + value;
    }
}
