package time;

import app.datetime.PeriodicTimer;

/**
 * A timer that ticks every delay milliseconds, repeatCount times (0: until stopped).
 */
public class IntervalTimer extends PeriodicTimer {
    public IntervalTimer(long delay, int repeatCount) {
        super(delay, repeatCount);
    }
}
