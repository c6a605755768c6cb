package app.datetime;

import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A Gregorian calendar in UTC. The app keeps local times as GMT times shifted by the zone offset,
 * so their calendar fields are read in UTC. Adds millisecond accessors to the Calendar API.
 */
public class Calendar2 extends GregorianCalendar {

    public Calendar2() {
        super(TimeZone.getTimeZone("UTC"));
    }

    public void setTime(long millis) {
        setTimeInMillis(millis);
    }

    public void setMillis(long millis) {
        setTimeInMillis(millis);
    }

    public long getMillis() {
        return getTimeInMillis();
    }

    /**
     * The time in milliseconds.
     */
    public long get() {
        return getTimeInMillis();
    }

    /**
     * Clears every field, as Calendar.clear() does (the time becomes 1970-01-01 00:00 UTC).
     */
    public void reset() {
        clear();
    }
}
