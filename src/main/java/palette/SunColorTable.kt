package palette

import app.sky2.ColorStopInterpolator
import rs.lib.mp.interpolator.InterpolationPoint

/**
 * Colour of sun light on objects in the sky by local hour shifted by 5 (so x=5 is midnight and
 * x=29 the next midnight): night blue, orange at sunrise and sunset, white at noon.
 */
object SunColorTable {
    @JvmField
    val colors = ColorStopInterpolator(
        arrayOf(
            InterpolationPoint(5f, 0x303850),
            InterpolationPoint(9f, 0x505878),
            InterpolationPoint(11f, 0xffa060),
            InterpolationPoint(13f, 0xfff0d8),
            InterpolationPoint(17f, 0xffffff),
            InterpolationPoint(21f, 0xfff0d8),
            InterpolationPoint(23f, 0xffa060),
            InterpolationPoint(25f, 0x505878),
            InterpolationPoint(29f, 0x303850)
        )
    )
}
