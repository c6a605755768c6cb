package permissions;

/**
 * Permission lists used by the location permission dialog.
 */
public final class PermissionNames {
    private PermissionNames() {
    }

    public static String[] getLocationPermissions() {
        return LocationPermissions.get();
    }
}
