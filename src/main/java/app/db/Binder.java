/*
 * Binds a String or a Long to a numbered parameter slot.
 */
package app.db;

public interface Binder {
    void bindString(int index, String value);

    void bindLong(int index, Long value);
}
