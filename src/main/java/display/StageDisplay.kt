package display

import app.device.DeviceInfo

/**
 * What the stage screens need to know about the display.
 */
object StageDisplay {
    /** A small screen, where screens drop secondary content in landscape orientation. */
    @JvmStatic
    val isCompact: Boolean
        get() = DeviceInfo.isCompact
}
