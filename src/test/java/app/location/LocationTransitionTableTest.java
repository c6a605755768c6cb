package app.location;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.datetime.TimeUtils;

/**
 * The transition date is taken for the year asked, not the current one, at the start of its day.
 */
public class LocationTransitionTableTest {

    @Test
    public void givesTheDateInTheYearAsked() {
        // 2025's entry: April 20th on both sides
        assertEquals(TimeUtils.createGmt(2025, 4, 20, 0, 0, 0),
                LocationTransitionTable.INSTANCE.getTransitionTime(2025, true));
        assertEquals(TimeUtils.createGmt(2019, 4, 28, 0, 0, 0),
                LocationTransitionTable.INSTANCE.getTransitionTime(2019, false));
    }
}
