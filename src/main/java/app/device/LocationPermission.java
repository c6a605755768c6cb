/*
 * True only when device location is on and, on API 23 and above, ACCESS_FINE_LOCATION is granted.
 * Below API 23 there is no runtime grant to check. A coarse-only grant returns false.
 */
package app.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import app.alarms.DeviceUtils;

import app.config2.AppContextHolder;

public final class LocationPermission {

    public static final LocationPermission INSTANCE = new LocationPermission();

    private LocationPermission() {}

    public final boolean hasLocationPermission() {
        Context context = AppContextHolder.INSTANCE.getContext();
        boolean permitted = DeviceUtils.isLocationEnabled(context);
        if (Build.VERSION.SDK_INT >= 23) {
            permitted = permitted && (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        }
        return permitted;
    }

}
