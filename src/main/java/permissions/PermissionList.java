package permissions;

/**
 * Permission lists used by the app start.
 */
public final class PermissionList {
    private PermissionList() {
    }

    public static String[] getLocationPermissions() {
        return LocationPermissions.get();
    }
}
