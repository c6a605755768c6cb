/*
 * Builds the PendingIntent for a clicked forecast item at a location and moment.
 */
package app.widget.forecast;

import android.app.PendingIntent;

import app.location.LocationInfo;

public interface ItemIntentFactory {
   PendingIntent create(int viewId, boolean isAddressMenu, LocationInfo info, long moment);
}
