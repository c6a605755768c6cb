/*
 * Builds a horizontal row of weather icons that lines up with the radar timeline. loadWeather
 * points the location's current and forecast caches at their sources and runs both requests in one
 * TaskGroup. When the group succeeds, onDataPrepared rebuilds the cells, hands them to the bar and
 * sets readyState. Each cell takes a slice of the 0..1 timeline, which areas built from the
 * overlay's time moments map to a time span. The cell shows the forecast interval with the most
 * severe precipitation in that span, and the cell holding "now" may show current weather instead.
 * Cell size and count come from the screen dimensions.
 */
package yo.radar.weathercells

import android.content.res.Configuration
import app.alarms.DensityUtils
import app.alarms.DeviceUtils
import app.config2.DebugFlags
import app.config2.ErrorReporter
import app.device2.DisplayUtils
import app.location.LocationController
import app.log.DebugLog
import app.radar.OverlayController
import app.radar.TimeMoment
import app.timerange.TimeRange
import app.timerange.TimeRangeList
import app.widget.icons.WidgetIconHelper
import cells.WeatherCell
import core.AppContext
import app.config2.Log2
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.task2.TaskGroup
import rs.lib.task.DebugDelayTask
import weather.ForecastInterval
import weather.IntervalPicker
import weather.CurrentWeather
import weather.WeatherLoadTask
import yo.app.R
import yo.lib.gl.ui.weather.WeatherIconPicker
import yo.radar.view.WeatherCellsBar
import kotlin.math.roundToInt

class WeatherCellsController {
    /**
     * These lateinit fields must be assigned before loadWeather, prepareWeatherCells or
     * applyBarLayout run, or they throw on first access.
     */
    lateinit var overlayController: OverlayController
    lateinit var  weatherCellsBar: WeatherCellsBar
    /**
     * Is there an action button to make space for?
     */
    var hasActionButton: Boolean = false
    lateinit var location: LocationController
    /**
     * Becomes true only after a successful load has built the cells and applied them to the bar.
     */
    val readyState = ObservableValue(false)


    private var weatherCells = ArrayList<WeatherCell>()
    private var disposed = false
    var onLoadStarted: (() -> Unit)? = null
    var onLoadFailed: (() -> Unit)? = null
    /**
     * The group currently loading, or null. cancelLoad and a successful finish reset it.
     */
    private var loadTask: TaskGroup? = null



    private class CellLayout(
        /** Width of each cell, without the gap. */
        private val cellWidth: Float,

        /** Gap between cells. */
        val cellGap: Float
    ) {
        /**
         * Distance from one cell's left edge to the next cell's left edge.
         */
        val cellStep: Float
            get() = cellWidth + cellGap
    }

    fun dispose() {
        // Cancelling first detaches the finish listener, so onDataPrepared cannot fire after the
        // callbacks are cleared and readyState is disposed.
        cancelLoad()
        onLoadFailed = null
        onLoadStarted = null
        readyState.dispose()
    }

    /**
     * Splits 0..1 into equal ranges, one per pair of neighbouring moments.
     */
    private fun buildAreas(timeRanges: List<TimeMoment>): MutableList<TimeRange> {
        val result = mutableListOf<TimeRange>()
        // With 5 moments the step is 0.25 and the ranges are 0..0.25, 0.25..0.5, 0.5..0.75 and
        // 0.75..1. With fewer than two moments the loop range is empty and no ranges are built.
        val timeStep = 1f / (timeRanges.size - 1)
        val timeLast = timeRanges.size - 2

        for (k in 0..timeLast) {
            val range = TimeRange()
            range.startTime = timeRanges[k]
            range.endTime = timeRanges[k + 1]
            range.start = timeStep * k
            range.end = range.start + timeStep

            result.add(range)
        }

        return result
    }

    private fun cancelLoad() {
        val task = loadTask ?: return
        // Listeners are removed before cancel, so the cancelled group's finish never reaches
        // onDataPrepared.
        task.onFinishSignal.removeAll()
        task.cancel()
        loadTask = null
    }

    private fun applyCellsToBar() {
        weatherCellsBar.setWeatherCells(weatherCells)
    }

    /**
     * Collects the ranges overlapping start..end, or null when none do.
     */
    private fun collectOverlapping(start: Float, end: Float, areas: List<TimeRange>): TimeRangeList? {
        // The list is created only on the first overlap; prepareWeatherCells treats a null result
        // as an error.
        var result: TimeRangeList? = null
        for (area in areas) {
            if (area.overlaps(start, end)) {
                if (result == null) {
                    result = TimeRangeList()
                }
                result.add(area)
            }
        }
        return result
    }

    private fun getAvailableWidth(): Float {
        val context = AppContext.instance.context
        val screen = DisplayUtils.getScreenSize(context)
        // The longer screen side is used, so the result is the same in either orientation. Shadow
        // and padding are subtracted on both sides.
        val maxDimension = screen[0].coerceAtLeast(screen[1])
        val shadowSize = DensityUtils.dpToPx(context, 16f)
        val padding = DensityUtils.dpToPx(context, 9.5f)
        return (maxDimension - 2 * (shadowSize + padding)).toFloat()
    }

    private fun getUsableWidth(): Float {
        val context = AppContext.instance.context
        val screen = DisplayUtils.getScreenSize(context)
        var width = screen[0].toFloat()

        // In landscape, the navigation bar height is taken from the current width.
        if (DeviceUtils.getDeviceOrientation(context) == Configuration.ORIENTATION_LANDSCAPE) {
            width -= DeviceUtils.getNavigationBarHeight(context)
        }

        val actionButtonMargin = context.resources
            .getDimensionPixelSize(R.dimen.action_button_left_margin)
            .toFloat()
        val actionButtonWidth = DensityUtils.dpToPx(context, 48f)
        val padding = DensityUtils.dpToPx(context, 9.5f)
        val shadowSize = DensityUtils.dpToPx(context, 16f)

        if (hasActionButton) {
            width -= actionButtonMargin
            width -= actionButtonWidth
        }

        return width - 2 * (padding + shadowSize)
    }

    private fun computeCellLayout(): CellLayout {
        val availableWidth = getAvailableWidth()
        // Ten cells span the available width with no gap. For example, 1000 px gives cells 100 px
        // wide.
        val cellWidth = availableWidth / 10f
        val cellGap = 0f

        val baseLayout = CellLayout(cellWidth, cellGap)

        if (!hasActionButton) {
            return baseLayout
        }

        val usableWidth = getUsableWidth()
        val maxCells = usableWidth / cellWidth

        // No more than 10 cells fit: keep the default layout
        if (maxCells <= 10f) {
            return baseLayout
        }

        val padding = (usableWidth - 10f * cellWidth) / 10f
        val ratio = padding / cellWidth

        if (ratio <= ROW_PADDING_MAX_RATIO) {
            return CellLayout(cellWidth, padding)
        }

        // For example, a usable width of 1450 with 100 px cells gives a ratio of 0.45. The gap
        // becomes 20, so the step is 120 and numCells is round(12.08) = 12. The remainder is 1450
        // % 120 = 10, so delta ≈ 0.83 and twelve steps of ≈ 120.83 fill the width exactly.
        val gap = ROW_PADDING_RATIO * cellWidth
        val cellStep = cellWidth + gap
        val numCells = (usableWidth / cellStep).roundToInt()
        val delta = (usableWidth % cellStep) / numCells

        return CellLayout(cellWidth, gap + delta)
    }

    private fun getCellCount(): Int {
        val cellLayout = computeCellLayout()
        val usableWidth = getUsableWidth()
        // The count is the rounded number of steps in the usable width, e.g. 1450 / 120.83 → 12.
        return (usableWidth / cellLayout.cellStep).roundToInt()
    }


    private fun onDataPrepared(task: TaskGroup) {
        val success = task.isSuccess()

        // loadTask is cleared only on success.
        if (!success) {
            onLoadFailed?.invoke()
            return
        }
        // This point is reached only on success, which is why the group is released here and not
        // on failure.
        loadTask = null

        DebugLog.logDebug("YoRadar::WeatherCellsController", "preparing data finished: success=%b", success)
        if (disposed) return

        prepareWeatherCells()
        applyCellsToBar()
        readyState.value = true
    }

    private fun pickRepresentative(intervals: List<ForecastInterval>): ForecastInterval? {
        if (intervals.isEmpty()) return null

        // The first interval is the starting choice, and only a strictly higher severity replaces
        // it, so among equally severe intervals the earliest wins.
        var best = intervals[0]

        for (i in 0..intervals.lastIndex) {
            val interval = checkNotNull(intervals[i])

            val intervalMode = interval.weather.sky.precipitation.mode

            val bestMode = best.weather.sky.precipitation.mode

            if (IntervalPicker.severityOf(intervalMode) > IntervalPicker.severityOf(bestMode)) {
                best = interval
            }
        }

        return best
    }

    /**
     * Maps a weather condition to a drawable resource id for display in a cell.
     * The large color icon 15 is replaced with its plain large variant.
     *
     * @param weather The condition to render.
     * @return Drawable resource id.
     */
    private fun getIconResId(weather: CurrentWeather): Int {
        val intervalIcon = iconPicker.pickForDayTime(weather, false)
        val iconResId = WidgetIconHelper.defaultIcon + intervalIcon
        // The icon id is the default icon base plus the picked offset.
        return if (iconResId == R.drawable.weather_icons_color_large_15) R.drawable.weather_icons_large_15 else iconResId
    }

    private val iconPicker = WeatherIconPicker()

    private fun prepareWeatherCells() {
        val timeRanges = overlayController.timeMoments;
        val dataCollectionStartTime = System.currentTimeMillis()
        val cellCount = getCellCount()
        val weatherCells = ArrayList<WeatherCell>(cellCount)
        // This is a fraction of the 0..1 timeline, not pixels: 12 cells give 1/12 each.
        val cellWidth = 1f / cellCount

        // One time moment must be flagged as now; if none is, error() throws.
        val currentMoment = timeRanges.firstOrNull { it.isNow } ?: error("Required value was null.")
        val locationUpdater = location.updater
        val currentWeatherCache = locationUpdater.weatherCache
        val forecastWeatherCache = locationUpdater.forecastCache
        val areas = buildAreas(timeRanges)
        DebugLog.logDebug("YoRadar::WeatherCellsController", "prepareWeatherCellsData: " +
            "cellCount=$cellCount, iconWidth=$cellWidth, timeRanges=${areas.size}")
        for (i in 0..<cellCount) {
            var cellStart = i * cellWidth
            var cellEnd = cellStart + cellWidth

            // Summing float fractions can fall short of 1, so the last cell's end is forced to 1
            // to reach the last moment.
            if (i == cellCount - 1 && cellEnd != 1f) {
                DebugLog.logDebug("YoRadar::WeatherCellsController", "prepareWeatherCellsData: " +
                    "setting cellEnd to 1.0 instead of $cellEnd")
                cellEnd = 1f
            }
            val collidedTimeRanges = collectOverlapping(cellStart, cellEnd, areas) ?: throw IllegalStateException("Required value was null.")
            val timeFrom = collidedTimeRanges.getTime(cellStart)
            val timeTo = collidedTimeRanges.getTime(cellEnd)

            // getTime gives -1 for a position it cannot map. Debug builds throw here; other builds
            // return early, and this.weatherCells keeps its previous contents.
            if (timeFrom == -1L || timeTo == -1L) {
                if (DebugFlags.isDebug) {
                    throw IllegalStateException("Range sequences does NOT contain value")
                }
                else {
                    return
                }
            }

            val nowMillis = currentMoment.epochMillis
            // The range is half-open, so "now" exactly at timeTo belongs to the next cell.
            val isCurrentCell = nowMillis in timeFrom..<timeTo
            val cellIntervals = forecastWeatherCache.getIntervalsBetween(timeFrom, timeTo) ?: throw IllegalStateException("Required value was null.")
            val representativeInterval = pickRepresentative(cellIntervals)
            // Icon id 0 is used when no forecast interval falls inside the cell.
            var cell = WeatherCell(0)

            if (representativeInterval != null) {
                cell = WeatherCell(getIconResId(representativeInterval.weather))
            }

            cell.isCurrent = isCurrentCell
            if (isCurrentCell) {
                val currentWeather = currentWeatherCache.weatherSource

                if (currentWeather.hasWeather) {
                    val currentMode = currentWeather.sky.precipitation.mode
                    val forecastMode = representativeInterval?.weather?.sky?.precipitation?.mode

                    // Current weather replaces the forecast icon when the forecast interval has no
                    // precipitation mode, or when its severity does not exceed that of current
                    // weather.
                    val canSetCurrentWeather =
                        (currentMode != null && forecastMode == null) ||
                            (currentMode != null && IntervalPicker.severityOf(forecastMode!!) <= IntervalPicker.severityOf(currentMode))

                    // Null precipitation modes are reported with the related data attached, but
                    // building continues.
                    if (currentMode == null) {
                        ErrorReporter.logEntry.putExtra("currentWeather", currentWeatherCache.toString())
                        ErrorReporter.logEntry.reportException(IllegalStateException("Current precip mode is null"))
                    }
                    if (representativeInterval != null && forecastMode == null) {
                        ErrorReporter.logEntry.putExtra("forecastInterval", representativeInterval.toString())
                        ErrorReporter.logEntry.reportException(IllegalStateException("Forecast precip mode is null"))
                    }

                    if (canSetCurrentWeather) {
                        cell.iconResId = getIconResId(currentWeather)
                    }
                }
            }


            weatherCells.add(cell)
        }

        if (DebugFlags.isLogEnabled) {
            val nonEmpty = weatherCells.any { !it.isEmpty() }
            Log2.log("YoRadar::WeatherCellsController", "prepareWeatherCellsData: nonEmpty=$nonEmpty")
        }

        // The list is swapped in whole only after every cell has been built.
        this.weatherCells = weatherCells
        val dataCollectionEndTime = System.currentTimeMillis()
        Log2.log("YoRadar::WeatherCellsController", "prepareWeatherCellsData: finished in ${(dataCollectionEndTime -  dataCollectionStartTime)} ms")
    }

    fun loadWeather() {
        val locationId = location.getCurrentLocationId()
        DebugLog.logDebug("YoRadar::WeatherCellsController", "loadWeather: %s", locationId)
        onLoadStarted?.invoke()

        val locationUpdater = location.updater
        val currentWeatherCache = locationUpdater.weatherCache
        val forecastWeatherCache = locationUpdater.forecastCache


        // Sources are set on both caches before requests are created from them.
        currentWeatherCache.setExtra("foreca-nowcasting")
        forecastWeatherCache.setSourceId("foreca")
        location.dispatchPending()

        // Any earlier load is dropped so that only one group's finish reaches onDataPrepared.
        cancelLoad()
        val task = TaskGroup()

        // Current (nowcasting)
        val currentRequest = currentWeatherCache.createRequest()
        task.add(WeatherLoadTask(currentRequest), true, "parallel")

        // Forecast
        val forecastRequest = forecastWeatherCache.createRequest()
        task.add(WeatherLoadTask(forecastRequest), true, "parallel")

        if (DebugFlags.isSlowLoadingSimulated) {
            // In debug builds a 3 s delay task is added to simulate slow loading.
            task.add(DebugDelayTask(3000L), false, "successive")
        }

        // The finish listener stays attached until cancelLoad removes it with removeAll.
        task.onFinishSignal.add(object : EventListener<Event> {
            override fun onEvent(event: Event) {
                onDataPrepared(task)
            }
        })
        loadTask = task
        task.start()
    }

    fun applyBarLayout(weatherCellsBar: WeatherCellsBar) {
        val cellLayout = computeCellLayout()
        // The bar's cellWidth receives the full step (cell plus gap), truncated to whole pixels.
        weatherCellsBar.cellWidth = cellLayout.cellStep.toInt()
        weatherCellsBar.cellPadding = cellLayout.cellGap.toInt()
    }

    companion object {
        /**
         * Padding of up to 0.3 of a cell width is spread between ten cells. Above that, gaps of
         * 0.2 of a cell width are used and extra cells are added.
         */
        const val ROW_PADDING_MAX_RATIO: Float = 0.3f
        const val ROW_PADDING_RATIO: Float = 0.2f
    }
}
