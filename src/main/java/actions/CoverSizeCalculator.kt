/*
 * Works out the pixel size of square grid cells and how many fit across the screen, from a
 * preferred cell width and the grid padding on both sides. On a tablet in landscape the full
 * screen width is used, and otherwise the shorter screen side is used. The cell size is stretched
 * or shrunk so that a whole number of cells, or that number plus a quarter, fills the width.
 */
package actions

import android.content.Context
import android.content.res.Configuration
import app.device.DeviceInfo
import app.device2.DisplayUtils
import app.res.Dimens
import kotlin.math.floor
import kotlin.math.roundToInt

object CoverSizeCalculator {
    /**
     * Calculate the item width for the given container width, based on the target item width.
     */
    private fun fitCount(containerWidth: Int, itemWidth: Int): Int {
        // Divides the width by a count of at least intPart + 0.25. With 1000 px and 480 px items,
        // the fraction 0.083 is raised to 0.25, giving 1000 / 2.25 = 444.
        val itemsCount = containerWidth / itemWidth.toFloat()
        val intPart = floor(itemsCount)
        val fraction = itemsCount % 1f
        val smallFitCount = (containerWidth / (intPart + fraction.coerceAtLeast(0.25f))).roundToInt()
        // A fraction above 0.75 adds one more item instead. With 1000 px and 260 px items, 3.846
        // gives 1000 / 4.25 = 235.
        if (fraction > 0.75f) {
            return (containerWidth / (intPart + 1f + 0.25f)).roundToInt()
        }
        return smallFitCount
    }

    fun calcCellSize(context: Context): Int {
        val cellWidth = context.resources.getDimension(Dimens.cellWidth).roundToInt()
        val wh = DisplayUtils.getScreenSize(context)
        val minSize = wh[0].coerceAtMost(wh[1])
        var padding = context.resources.getDimensionPixelSize(Dimens.gridPadding) * 2
        return if (DeviceInfo.isTablet && context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fitCount(wh[0] - padding, cellWidth)
        } else {
            fitCount(minSize - padding, cellWidth)
        }
    }

    fun calcColumnCount(context: Context): Int {
        val cellSize = calcCellSize(context)
        val wh = DisplayUtils.getScreenSize(context)
        val padding = context.resources.getDimensionPixelSize(Dimens.gridPadding) * 2
        val minScreenSize = if (DeviceInfo.isTablet && context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            wh[0]
        } else {
            wh[0].coerceAtMost(wh[1])
        }
        // This uses the same width choice as calcCellSize, so the integer division gives the
        // whole-item count. For example, 1000 / 444 = 2 and 1000 / 235 = 4.
        return (minScreenSize - padding) / cellSize
    }
}
