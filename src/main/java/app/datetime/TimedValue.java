/*
 * Pairs a time with a float reading, both public and mutable, and prints them for debugging.
 */
package app.datetime;

public final class TimedValue {

    public float number;
    public long time;

    public TimedValue(long time, float number) {
        this.time = time;
        this.number = number;
    }

    @Override
    public String toString() {
        return "time: " + this.time + ", number=" + this.number;
    }
}
