package time;

import app.datetime.SleepSchedule;

import rs.lib.mp.time.Moment;

/**
 * Follows the local time of a moment through a daily schedule (e.g. "wake" from 9, "sleep" from
 * 20) and reports the current state; onChange fires when it changes.
 */
public class DailyScheduleMonitor extends SleepSchedule {
    public DailyScheduleMonitor(Moment moment) {
        super(moment);
    }
}
