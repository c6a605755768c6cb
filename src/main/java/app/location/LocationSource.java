/*
 * Abstract contract for a location source that can be enabled, read, set and cleared.
 */
package app.location;

import app.task.GeoLocation;

public abstract class LocationSource {
    public abstract void clear();

    public abstract GeoLocation getLocation();

    public abstract boolean isEnabled();

    public abstract void setLocation(GeoLocation geoLocation, boolean value);
}
