package app.actionmode;

/**
 * Display switches; only the header is on by default.
 */
public final class DisplayFlags {
    public boolean showDate;
    public boolean showClock;
    public boolean showTemp;
    public boolean showWeather;
    public boolean showHeader = true;
}
