package app.datetime;

/**
 * One point of a daily schedule: from this local hour (0..24, fractional) on, the state is value.
 */
public class ScheduleEntry {

    public float time;
    public String value;

    public ScheduleEntry(float time, String value) {
        this.time = time;
        this.value = value;
    }

    public float getTime() {
        return time;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "time=" + time + ", value=" + value;
    }
}
