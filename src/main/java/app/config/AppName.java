/*
 * Returns the display name, adding a Plus suffix when the license edition is UNLIMITED.
 */
package app.config;

public final class AppName {
    public static final AppName instance = new AppName();

    private AppName() {
    }

    public static final String getAppName() {
        return AppRegistry.licenseType == EditionType.UNLIMITED ? "SkyPanePlus" : "SkyPane";
    }
}
