package platform;

import app.device.DeviceInfo;

/**
 * The form factor (see {@link DeviceInfo}, which detects it).
 */
public final class DeviceType {
    public static boolean phone = true;
    public static boolean largeScreen = false;

    private DeviceType() {
    }

    /** Copies the form factor from DeviceInfo. */
    public static void update() {
        phone = DeviceInfo.isPhone;
        largeScreen = DeviceInfo.isLargeScreen;
    }
}
