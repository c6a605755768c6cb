package clock.layout;

/**
 * Params to render the clock
 */

public class ClockViewParams {
    /**
     * Result of ClockViewParamsBuilder.buildParams, read when the clock widget is drawn.
     */
    public TimeAmPmParams clockParams;
    public boolean is24Hour;
    public String timeZoneText;
    public int dateTextSize;
    public String datePattern;
    public String dateText;
    public boolean hasDate;

    /**
     * Not set by ClockViewParamsBuilder.
     */
    public boolean showSeconds;
    /**
     * Location name under the clock instead of above it.
     */
    public boolean locationBelow;
}
