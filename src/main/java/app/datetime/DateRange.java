/*
 * Holds a start and end time and tests whether a time falls between them, both ends included, with
 * comparison and formatting done by TimeUtils.
 */
package app.datetime;

import core.Logger;

public final class DateRange {

    public long end;
    public long start;

    public DateRange(long start, long end) {
        // Bad arguments are only logged; the fields are still assigned exactly as given.
        if (start == 0 || end == 0) Logger.i("DateRange(), parameters are missing");
        if (start > end) Logger.i("DateRange(), \"start\" is more than \"end\"");

        this.start = start;
        this.end = end;
    }

    public final boolean contains(long time) {
        return TimeUtils.compare(time, this.start) >= 0 && TimeUtils.compare(time, this.end) <= 0;
    }

    @Override
    public String toString() {
        return TimeUtils.format(this.start) + " - " + TimeUtils.format(this.end);
    }
}
