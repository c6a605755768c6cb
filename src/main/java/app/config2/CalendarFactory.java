package app.config2;

import app.datetime.Calendar2;

/**
 * New calendars (UTC, see {@link Calendar2}) set to the current time.
 */
public final class CalendarFactory {
    private CalendarFactory() {
    }

    public static Calendar2 create() {
        Calendar2 calendar = new Calendar2();
        calendar.setTimeInMillis(System.currentTimeMillis());
        return calendar;
    }

    public static Calendar2 a() {
        return create();
    }
}
