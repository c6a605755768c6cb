package app.screen

import app.device.DeviceInfo

/**
 * Screen density as the device reports it (read by DeviceInfo at start).
 */
object ScreenMetrics {
    /**
     * Pixels per dp, e.g. 2 on an xhdpi screen.
     */
    @JvmStatic
    val density: Float
        get() = DeviceInfo.density

    /**
     * Dots per inch, e.g. 320 on an xhdpi screen.
     */
    @JvmStatic
    val densityDpi: Int
        get() = DeviceInfo.densityDpi
}
