package app.settings2;

import app.config2.Analytics;

/**
 * Reports a notable state of the notification settings (for example that the temperature
 * notification went missing) as an analytics event.
 */
public class StationListController {

    public static void report(String event) {
        Analytics.logEvent(event, null);
    }
}
