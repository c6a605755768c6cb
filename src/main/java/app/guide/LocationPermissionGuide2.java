package app.guide;

import android.app.Activity;

import app.alarms.DeviceUtils;
import app.config2.Log2;
import app.core.HostController;
import app.location.LocationManager2;
import permissions.PermissionResultListener;

/**
 * First guide of a new user without a home location: asks for the location permission so the
 * home can follow the device. Whatever the answer, the guide ends normally (not cancelled), so the
 * time swipe tutorial follows.
 */
public class LocationPermissionGuide2 extends Guide {
    private static final String FINE = "android.permission.ACCESS_FINE_LOCATION";
    private static final String COARSE = "android.permission.ACCESS_COARSE_LOCATION";
    private static final int REQUEST_CODE = 1;

    public LocationPermissionGuide2(GuideController host) {
        super(host);
    }

    @Override
    protected void onStart() {
        Activity activity = getHost().getActivity();
        if (activity == null || DeviceUtils.hasPermission(activity, FINE)) {
            onGranted(activity);
            dismiss();
            return;
        }
        PermissionResultListener listener = new PermissionResultListener() {
            @Override
            public void onResult(int[] result) {
                onPermissionResult(result);
            }
        };
        host.getFragment().getPermissionManager().requestPermissionsWithCallback(REQUEST_CODE, new String[]{FINE, COARSE}, listener);
    }

    private void onPermissionResult(int[] result) {
        if (!isActive()) return;
        boolean granted = result != null && result.length != 0 && result[0] == 0;
        Log2.debug("LocationPermissionGuide2", "granted=" + granted);
        if (granted) {
            onGranted(getHost().getActivity());
        }
        dismiss();
    }

    /**
     * Auto location follows the device only with location services on and the permission given.
     */
    private void onGranted(Activity activity) {
        LocationManager2 locationManager = HostController.getInstance().getModel().getLocationManager();
        if (locationManager.hasFixedHome()) return;
        boolean enabled = activity != null && DeviceUtils.isLocationEnabled(activity) && DeviceUtils.hasPermission(activity, FINE);
        locationManager.setAutoLocation(enabled);
    }
}
