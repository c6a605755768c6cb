package time;

import java.util.SimpleTimeZone;

import app.datetime.Calendar2;

/**
 * A Gregorian calendar date whose time zone is given as an offset from GMT in milliseconds.
 */
public class CalendarDate extends Calendar2 {

    /**
     * Back to the current time (the year, month and day of now).
     */
    @Override
    public void reset() {
        clear();
        setTimeInMillis(System.currentTimeMillis());
    }

    public void setTimeZoneOffset(long offsetMs) {
        setTimeZone(new SimpleTimeZone((int) offsetMs, "GMT"));
    }
}
