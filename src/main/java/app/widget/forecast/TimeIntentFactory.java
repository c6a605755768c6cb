/*
 * Builds the PendingIntent for a time-bar view at a location and moment.
 */
package app.widget.forecast;

import android.app.PendingIntent;

import app.location.LocationInfo;

public interface TimeIntentFactory {
   PendingIntent create(int viewId, boolean isAddressMenu, LocationInfo info, long moment);
}
