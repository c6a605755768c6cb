// Stand-in for GoogleApiAvailability of play-services-base (not served here). It answers from the
// device's package list: Play services count as present only if the com.google.android.gms package
// is installed and enabled. ConnectionResult comes from the served play-services-basement.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {
    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo info;
        try {
            info = pm.getApplicationInfo(PLAY_SERVICES_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
        if (!info.enabled) {
            return ConnectionResult.SERVICE_DISABLED;
        }
        return ConnectionResult.SUCCESS;
    }

    /** Shows a plain dialog that explains the status; returns false when there is nothing to show. */
    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS || activity == null || activity.isFinishing()) {
            return false;
        }
        String message;
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
                message = "This app needs Google Play services, which are missing on this device.";
                break;
            case ConnectionResult.SERVICE_DISABLED:
                message = "This app needs Google Play services, which are disabled on this device.";
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                message = "This app needs a newer version of Google Play services.";
                break;
            default:
                message = "Google Play services are not available (error " + errorCode + ").";
                break;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }
}
