package app.timeline;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.datetime.TimeUtils;

/**
 * A day's temperature range is found in GMT and then shifted to the location's local time.
 */
public class MinMaxTrackerTest {
    private static final long HOUR = 3600000L;
    private static final long GMT = TimeUtils.createGmt(2024, 3, 10, 10, 0, 0);

    @Test
    public void adjustOffsetShiftsMinAndMaxToLocalTime() {
        // The max comes two hours after the min, as far as the zone's offset.
        MinMaxTracker range = new MinMaxTracker(null, null);
        range.addSample(GMT, 5f);
        range.addSample(GMT + 2 * HOUR, 9f);
        range.adjustOffset(2f);
        assertEquals(GMT + 2 * HOUR, range.getMin().time);
        assertEquals(GMT + 4 * HOUR, range.getMax().time);

        // A steady temperature leaves min and max at the same time; both are shifted.
        MinMaxTracker steady = new MinMaxTracker(null, null);
        steady.addSample(GMT, 5f);
        steady.addSample(GMT + HOUR, 5f);
        steady.adjustOffset(2f);
        assertEquals(GMT + 2 * HOUR, steady.getMin().time);
        assertEquals(GMT + 2 * HOUR, steady.getMax().time);
    }
}
