package app.datetime;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

/**
 * Local times are GMT times shifted by the zone offset; formatting and day arithmetic must follow
 * the local day, not the GMT day.
 */
public class TimeUtilsDayBoundaryTest {

    // 2024-03-10T20:59:59Z
    private static final long GMT = TimeUtils.createGmt(2024, 3, 10, 20, 59, 59);

    @Test
    public void localDateChangesAtLocalMidnight() {
        long before = TimeUtils.gmtToLocal(GMT, 3f);
        long after = TimeUtils.gmtToLocal(GMT + 1000, 3f);
        assertEquals("2024-03-10T23:59:59", TimeUtils.formatDateTime(before));
        assertEquals("2024-03-11T00:00:00", TimeUtils.formatDateTime(after));
        assertEquals("2024-03-10", TimeUtils.formatDate(before));
        assertEquals("2024-03-11", TimeUtils.formatDate(after));
        assertEquals(1L, TimeUtils.deltaDays(after, before));
        assertEquals(TimeUtils.startOfDay(before) + 86400000L, TimeUtils.startOfDay(after));
        assertEquals(1, TimeUtils.getDayOfWeek(before)); // Sunday
        assertEquals(2, TimeUtils.getDayOfWeek(after)); // Monday
    }

    @Test
    public void negativeOffsetKeepsThePreviousDay() {
        // 2024-03-11T02:30Z is still March 10th, 21:30, at GMT-5
        long local = TimeUtils.gmtToLocal(TimeUtils.createGmt(2024, 3, 11, 2, 30, 0), -5f);
        assertEquals("2024-03-10", TimeUtils.formatDate(local));
        assertEquals(21, TimeUtils.getHour(local));
        assertEquals(TimeUtils.createGmt(2024, 3, 11, 2, 30, 0), TimeUtils.localToGmt(local, -5f));
    }

    @Test
    public void clockTextWrapsAtMidnight() {
        DateFormatter f12 = new DateFormatter("h:mm:ss", Locale.US);
        DateFormatter f24 = new DateFormatter("H:mm:ss", Locale.US);
        long before = TimeUtils.gmtToLocal(GMT, 3f);
        long after = TimeUtils.gmtToLocal(GMT + 1000, 3f);
        assertEquals("11:59 PM", f12.format(before, false, true));
        assertEquals("12:00 AM", f12.format(after, false, true));
        assertEquals("23:59:59", f24.format(before, true, false));
        assertEquals("0:00:00", f24.format(after, true, false));
    }

    @Test
    public void formattedTimeParsesBack() {
        long after = GMT + 1000;
        assertEquals(after, TimeUtils.parseTime(TimeUtils.formatTime(after)));
        assertEquals(after, TimeUtils.parseTimestamp(TimeUtils.formatTimestamp(after)));
        assertEquals(TimeUtils.startOfDay(after), TimeUtils.parseDate(TimeUtils.formatDate(after)));
        // a zone in the text moves the instant: 00:00:00+03:00 is 21:00 GMT the day before
        assertEquals(after, TimeUtils.parseTime("2024-03-11T00:00:00+03:00"));
    }

    @Test
    public void dateOfATextWithAZoneIsTheDayWritten() {
        // the instant is March 10th at GMT, but the date written is March 11th
        assertEquals(TimeUtils.createGmt(2024, 3, 11, 0, 0, 0), TimeUtils.parseDate("2024-03-11T00:00:00+03:00"));
        assertEquals(TimeUtils.createGmt(2024, 3, 10, 0, 0, 0), TimeUtils.parseDate("2024-03-10T23:00:00-05:00"));
    }
}
