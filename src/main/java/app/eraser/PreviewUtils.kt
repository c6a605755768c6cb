package app.eraser

import yo.lib.mp.gl.landscape.model.LandscapeInfo
import java.util.Calendar

/** Helpers of the editor's preview. */
object PreviewUtils {
    /** Hour of day (0-23) the preview shows: the current local hour of the device. */
    @JvmStatic
    fun localHour(info: LandscapeInfo?): Int = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
}
