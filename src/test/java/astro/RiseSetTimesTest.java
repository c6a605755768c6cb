package astro;

import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.junit.Test;

import geo.EarthPosition;

/**
 * Sunrise and sunset are computed from the sun's position; checked against published times
 * (to the minute) for known places and dates.
 */
public class RiseSetTimesTest {
    private static long gmt(String iso) {
        return Instant.parse(iso).toEpochMilli();
    }

    private static void assertWithinMinute(String what, long expectedLocal, long actualLocal) {
        long diff = Math.abs(expectedLocal - actualLocal);
        assertTrue(what + " off by " + diff / 1000 + " s", diff <= 60_000);
    }

    /**
     * Local milliseconds (GMT shifted by the offset) of a local wall-clock time.
     */
    private static long local(String localDateTime) {
        return LocalDateTime.parse(localDateTime).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    @Test
    public void londonMidsummer() {
        // London, 20 June 2024, BST (+1): sunrise 04:43, sunset 21:21.
        RiseSetTimes r = new RiseSetTimes(new EarthPosition(51.5074, -0.1278), gmt("2024-06-20T12:00:00Z"), 1f, "sunRiseSet");
        assertWithinMinute("sunrise", local("2024-06-20T04:43:00"), r.getRiseTime());
        assertWithinMinute("sunset", local("2024-06-20T21:21:00"), r.getSetTime());
    }

    @Test
    public void newYorkMidwinter() {
        // New York, 21 December 2024, EST (-5): sunrise 07:17, sunset 16:32.
        RiseSetTimes r = new RiseSetTimes(new EarthPosition(40.7128, -74.0060), gmt("2024-12-21T17:00:00Z"), -5f, "sunRiseSet");
        assertWithinMinute("sunrise", local("2024-12-21T07:17:00"), r.getRiseTime());
        assertWithinMinute("sunset", local("2024-12-21T16:32:00"), r.getSetTime());
    }

    @Test
    public void polarDayHasNoSunset() {
        RiseSetTimes r = new RiseSetTimes(new EarthPosition(69.65, 18.96), gmt("2024-06-20T12:00:00Z"), 2f, "sunRiseSet");
        assertTrue(r.getRiseTime() == 0 && r.getSetTime() == 0);
        AstroCalculator c = new AstroCalculator();
        c.setTime(gmt("2024-06-20T23:00:00Z"));
        assertTrue("midnight sun stays up", c.calculate(new EarthPosition(69.65, 18.96)).elevation > 0);
    }
}
