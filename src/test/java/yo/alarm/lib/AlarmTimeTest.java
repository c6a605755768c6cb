package yo.alarm.lib;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

/** The next ring of an alarm from its time and repeat days (bit 0 Monday .. bit 6 Sunday). */
public class AlarmTimeTest {
    private static Calendar at(int day, int hour, int minute) {
        // December 2026: the 14th is a Monday
        return new GregorianCalendar(2026, Calendar.DECEMBER, day, hour, minute);
    }

    @Test
    public void weekdayAlarmAfterFridayRingsOnMonday() {
        // 31 = Monday..Friday, the seeded alarm's days
        assertEquals(at(21, 8, 0), AlarmStateManager.nextAlarmTime(at(18, 9, 0), 8, 0, 31));
    }

    @Test
    public void laterTodayRingsToday() {
        assertEquals(at(16, 8, 0), AlarmStateManager.nextAlarmTime(at(16, 7, 0), 8, 0, 31));
    }

    @Test
    public void oneTimeAlarmPastTodayRingsTomorrow() {
        assertEquals(at(20, 8, 30), AlarmStateManager.nextAlarmTime(at(19, 8, 30), 8, 30, 0));
    }

    @Test
    public void sundayOnly() {
        assertEquals(at(20, 6, 0), AlarmStateManager.nextAlarmTime(at(14, 6, 0), 6, 0, 1 << 6));
    }
}
