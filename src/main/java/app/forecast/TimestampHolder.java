/*
 * Mutable holder for one long timestamp value, read and written directly.
 */
package app.forecast;

public class TimestampHolder {
    public long timestamp;
}
