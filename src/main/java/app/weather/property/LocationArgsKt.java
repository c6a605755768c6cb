/*
 * Rebuilds a LocationState from a Bundle. The location id is required, and its absence throws
 * IllegalStateException. The extra_is_home boolean defaults to false and is stored through
 * setDirty.
 */
package app.weather.property;

import android.os.Bundle;

import app.flags.LocationState;

public final class LocationArgsKt {

    public static final LocationState fromBundle(Bundle bundle) {
        return readBundle(bundle);
    }

    private static LocationState readBundle(Bundle bundle) {
        LocationState state = new LocationState();
        String string = bundle.getString("extra_location_id");
        if (string == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }
        state.setLocationId(string);
        state.setDirty(bundle.getBoolean("extra_is_home", false));
        return state;
    }
}
