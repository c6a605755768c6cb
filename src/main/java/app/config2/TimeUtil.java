package app.config2;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Time helpers. Times are milliseconds since the epoch; "local" times are GMT times shifted by
 * the zone offset, so their calendar fields are read in UTC.
 */
public final class TimeUtil {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private TimeUtil() {
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    /** The month of the time, 0 = January (as Calendar.MONTH). */
    public static int getMonth(long time) {
        GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(time);
        return c.get(Calendar.MONTH);
    }

    /** A zone offset in hours as milliseconds. */
    public static long timeZoneOffsetMillis(float hours) {
        return Math.round(hours * 60 * 60 * 1000.0);
    }

    /** Whole days from start to end (negative when end is earlier). */
    public static long daysBetween(long start, long end) {
        return Math.floorDiv(end, DAY_MS) - Math.floorDiv(start, DAY_MS);
    }
}
