package permissions;

/**
 * Receives the grant results of a runtime permission request, one entry per requested permission
 * (PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED); an empty array when the request was
 * interrupted.
 */
public interface PermissionResultListener {
    void onResult(int[] grantResults);
}
