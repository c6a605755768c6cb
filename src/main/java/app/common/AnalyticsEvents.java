package app.common;

/**
 * Names of analytics events that carry their particular action in a "name" parameter.
 */
public final class AnalyticsEvents {
    /** A user action on the main screen. */
    public static final String CUSTOM = "custom";
    /** A step of a guide or tutorial. */
    public static final String guide = "guide";

    private AnalyticsEvents() {
    }
}
