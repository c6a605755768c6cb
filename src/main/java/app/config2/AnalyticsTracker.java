/*
 * Contract for recording viewed screens, named events with string parameters, and string user
 * properties.
 */
package app.config2;

import android.app.Activity;

import java.util.Map;

public interface AnalyticsTracker {


    public void trackScreen(Activity activity, String screenName);

    public void logEvent2(String eventName, Map<String, String> params);

    public void setUserProperty2(String name, String value);
}
