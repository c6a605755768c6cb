/*
 * Tells whether the app holds a permission; before API 23, when permissions are granted at
 * install, every permission counts as granted.
 */
package app.alarms;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Permission checks that also work before runtime permissions (API 23).
 */
public final class ContextCompat {
    private ContextCompat() {
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Another name for isPermissionGranted, with the same result.
     */
    public static boolean isGranted(Context context, String permission) {
        return isPermissionGranted(context, permission);
    }
}
