package time;

/**
 * Makes calendar dates set to now.
 */
public final class CalendarFactory {
    private CalendarFactory() {
    }

    public static CalendarDate create() {
        CalendarDate calendar = new CalendarDate();
        calendar.setTimeInMillis(System.currentTimeMillis());
        return calendar;
    }
}
