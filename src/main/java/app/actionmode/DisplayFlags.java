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
    /** The organizer's menu: shown at all, open, and which entries it offers. */
    public boolean isEnabled;
    public boolean isOpen;
    public boolean isCameraVisible;
    public boolean isPhotoBrowseVisible;
    public boolean isOpenFileVisible;
}
