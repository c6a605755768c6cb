/*
 * Draws a time axis under a labelled seek bar, with tappable time labels and a weather-cell strip,
 * and switches what is visible according to a loading or error state. setValues stores the values
 * and flags a rebuild. The next onLayout calls rebuildCells, which places fixed cells at the
 * start, the current value and the end. It then fills the gaps between them with evenly spaced
 * rounded times and turns every cell into a LabelLayout. Progress changes, taps on labels and taps
 * on the axis all end up in progressChangeListener. While the user drags, a temporary pending
 * label follows the thumb and hides the normal labels it would overlap.
 */
package yo.radar.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import app.device2.Assertions
import app.config2.DebugFlags
import app.datetime.ClockFormatter
import app.datetime.TimeUtils
import app.i18n.Localization
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import app.log.DebugLog
import rs.lib.mp.event.EventDispatcher
import clock.layout.FitTextViewParamsBuilder
import timeline.TimeValue
import app.alarms.DensityUtils
import viewutil.isVisible
import viewutil.setVisibleOrGone
import viewutil.setVisibleOrInvisible
import viewutil.tintProgressBar
import yo.app.R

class TimeLineSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs, defStyle), SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    /**
     * Fires on retry button click.
     */
    @JvmField
    var retryEvent = EventDispatcher<Any?>()

    /**
     * Fires on weather retry button click.
     */
    @JvmField
    var weatherRetryEvent = EventDispatcher<Any?>()
    /**
     * Passed as the second argument to every TimeUtils.toLocalTime call when cell times are built.
     */
    @JvmField
    var scale: Float = 0f
    /**
     * Receives the forwarded seek bar events, plus the events emulated by seekToTouch and onClick.
     */
    var progressChangeListener: ProgressChangeListener? = null
    private var values = listOf<TimeValue>()
    /**
     * Cells and items are parallel lists: items[i] is the pixel layout of cells[i], and the label
     * views carry i as their tag.
     */
    private var cells = listOf<TimeCell>()
    private var items = listOf<LabelLayout>()
    /**
     * 1 rounds inserted labels to whole hours in addCells; any other value rounds them to half
     * hours.
     */
    private var roundingMode = 1
    private var measureLabel: TextView? = null
    private var dayMeasureLabel: TextView? = null
    /**
     * Index in values of the entry flagged isCurrent, set by rebuildCells; updatePendingCell shows
     * no pending label at this index.
     */
    private var selectedIndex = 0
    private var pendingCell: TimeCell? = null
    /**
     * Set by setValues and cleared after onLayout has rebuilt the cells.
     */
    private var valuesChanged = false
    /**
     * Last state passed to setState; the retry handlers assert against it.
     */
    private var state: State? = null
    private val myWeatherCellsBarProgress: ProgressBar
        get() = findViewById(R.id.weather_progress_bar)
    private val myTimeLine: ViewGroup
        get() = findViewById(R.id.time_line)
    private val myProgressBar: ProgressBar
        get() = findViewById(R.id.progress_bar)
    private val myRetryButton: Button
        get() = findViewById(R.id.retry)
    private val myWeatherRetryButton: Button
        get() = findViewById(R.id.weather_retry)

    val seekBarWithLabel: SeekBarWithLabel
        get() = findViewById<SeekBarWithLabel>(R.id.seek_bar)

    val weatherCellsBar: WeatherCellsBar
        get() = findViewById<WeatherCellsBar>(R.id.icons)

    private fun onRetryClick(v: View?) {
        // The button is disabled so that repeated taps cannot dispatch again; the next setState
        // call enables it again.
        Assertions.assertTrue(state == State.ERROR, "Invalid state")
        myRetryButton.isEnabled = false
        retryEvent.dispatch(null)
    }

    private fun onWeatherRetryClick(v: View?) {
        Assertions.assertTrue(state == State.ERROR_LOADING_WEATHER, "Invalid state")
        // Disabled until setState enables it again, so a single tap dispatches only once.
        myWeatherRetryButton.isEnabled = false
        weatherRetryEvent.dispatch(null)
    }

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.view_time_line_seekbar, this, true)
        myRetryButton.text = Localization.translate("Retry")
        myRetryButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@TimeLineSeekBar.onRetryClick(v)
            }
        })
        tintProgressBar(myProgressBar, R.color.radar_progress_color)
        seekBarWithLabel.extSeekBarChangeListener = this
        // This placeholder stays as the only child until the first layoutTimeLine call removes it,
        // which gives the time line a height before any labels exist.
        val l = inflater.inflate(R.layout.view_time_line_item, this, false) as TextView
        // Must be defined with sample text to have measured height.
        l.text = "00:00"
        l.visibility = View.INVISIBLE
        myTimeLine.addView(l)
        weatherCellsBar.setPadding(seekBarWithLabel.paddingLeft, 0, seekBarWithLabel.paddingRight, 0)
        tintProgressBar(myWeatherCellsBarProgress, R.color.radar_progress_color)
        myWeatherCellsBarProgress.visibility = View.GONE
        myWeatherRetryButton.text = Localization.translate("Retry")
        myWeatherRetryButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@TimeLineSeekBar.onWeatherRetryClick(v)
            }
        })
        // Used to calculate measures.
        measureLabel = inflater.inflate(R.layout.view_time_line_item, this, false) as TextView
        dayMeasureLabel = inflater.inflate(R.layout.view_time_line_day_item, this, false) as TextView
        // Starts with only the spinner visible and demo weather cells.
        setState(State.LOADING)
    }

    /**
     * Add additional labels with time along seek bar given a number of labels to be added and two existing labels as references.
     */
    private fun addCells(cells: MutableList<TimeCell>, count: Int, startCell: TimeCell, finishCell: TimeCell) {
        // Returns silently if either reference cell has no value, for example an inserted cell.
        val startPosition = startCell.value?.position ?: return
        val finishPosition = finishCell.value?.position ?: return
        // Splits the span into count + 1 equal steps, so count points fall strictly between the
        // two cells. For example, start 0.2, finish 0.7 and count 4 give a step of 0.1 and points
        // 0.3, 0.4, 0.5 and 0.6.
        val step = (finishPosition - startPosition) / (count + 1)
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        for (i in 1..count) {
            var position = i * step + startPosition
            var progress = seekBarWithLabel.valueToTime(position)
            // In this branch only the label time is rounded and the position stays unrounded. For
            // example, 10:40 becomes 11:00 and 10:30 becomes 10:00.
            val time = if (roundingMode == 1) {
                // Round minutes: 9:00, 10:00, 11:00, ...
                c.timeInMillis = progress
                val min = c.get(Calendar.MINUTE)
                c.set(Calendar.MINUTE, 0)
                if (min > 30) c.add(Calendar.HOUR, 1)
                TimeUtils.toLocalTime(c.getTimeInMillis(), scale)
            } else {
                // Round 30 minutes: 9:00; 9:30; 10:00; ...
                val min = TimeUtils.getMinute(progress)
                // Minutes 0 and 30 stay as they are. 10:10 moves to 10:30 and 10:45 moves to
                // 11:00. The position is recomputed from the shifted time, so the label sits at
                // the rounded moment.
                if (min in 1..29) {
                    progress += TimeUnit.MINUTES.toMillis((30 - min).toLong())
                    position = seekBarWithLabel.timeToValue(progress)
                } else if (min in 31..59) {
                    progress += TimeUnit.MINUTES.toMillis((60 - min).toLong())
                    position = seekBarWithLabel.timeToValue(progress)
                }
                TimeUtils.toLocalTime(progress, scale)
            }
            val label = Companion.format(time)
            // Inserting just before finishCell keeps the list in ascending order, because each new
            // point is later than the ones inserted before it.
            cells.add(cells.indexOf(finishCell), TimeCell(position, label, time))
        }
    }

    /**
     * Calculate label position by time reference.
     */
    private fun layoutFor(cell: TimeCell): LabelLayout {
        // The shared measuring label is reused for every call, so its text is overwritten each
        // time.
        var label = checkNotNull(measureLabel)
        if (cell.isDay) label = checkNotNull(dayMeasureLabel)
        label.text = cell.label
        // A spec of 0 is UNSPECIFIED, so the label reports its natural width for the text.
        label.measure(0, 0)
        val labelWidth = label.measuredWidth
        val labelHalfWidth = labelWidth / 2
        val axisStart = seekBarWithLabel.axisStart
        val axisWidth = seekBarWithLabel.axisWidth

        // Left or centred label?
        val labelLeft: Int = if (cell.fraction == 0f) {
            DensityUtils.shiftX(DensityUtils.isRtl(this), axisStart, -labelHalfWidth) // Left one
        } else if (cell.fraction == 1f) {
            DensityUtils.shiftX(DensityUtils.isRtl(this), axisStart, axisWidth, -labelHalfWidth) // Right one
        } else {
            // Centred
            val progressX = Math.round(cell.fraction * axisWidth)
            DensityUtils.shiftX(DensityUtils.isRtl(this), axisStart, progressX, -labelHalfWidth)
        }
        val itemLayout = LabelLayout()
        itemLayout.left = labelLeft.toFloat()
        // The right edge is derived from the absolute left edge and the measured width, with the
        // side depending on layout direction.
        itemLayout.right = DensityUtils.spanEnd(DensityUtils.isRtl(this), Math.abs(itemLayout.left), labelWidth)
        if (cell.isDay) {
            itemLayout.layoutId = R.layout.view_time_line_day_item
        } else {
            itemLayout.layoutId = R.layout.view_time_line_item
        }
        return itemLayout
    }

    private fun updatePendingCell(progress: Int) {
        // No cell for first, last or current.
        pendingCell = if (progress != 0 &&
            progress != values.size - 1 &&
            progress != selectedIndex) {
            val item = values[progress]
            val fraction = progress.toFloat() / (values.size - 1)
            TimeCell(fraction, seekBarWithLabel.labelForProgress, item, TimeUtils.toLocalTime(item.time, scale))
        } else {
            null
        }
        layoutTimeLine()
    }

    /**
     * @return true if the labels are closer to each other than paddingSpace.
     */
    private fun isSpaced(l0: LabelLayout, l1: LabelLayout, paddingSpace: Int): Boolean {
        // Returns true when the two spans overlap once they are widened by paddingSpace on each
        // side. For example, in left-to-right layout, [100,140] and [150,190] with padding 16
        // overlap, because 140 + 16 is not less than 150.
        if (DensityUtils.isRtl(this)) {
            if (!(l0.left + paddingSpace < l1.right) && !(l0.right - paddingSpace > l1.left)) {
                return true
            }
        } else {
            if (!(l0.right + paddingSpace < l1.left) && !(l0.left - paddingSpace > l1.right)) {
                return true
            }
        }
        return false
    }

    private fun layoutTimeLine() {
        // This also removes the init placeholder. When there are no items the line is left empty,
        // which makes onLayout skip later passes until values change.
        myTimeLine.removeAllViews()
        if (items.isEmpty()) return
        val inflater = LayoutInflater.from(getContext())
        val padding = getContext().resources.getDimensionPixelSize(R.dimen.base_content_margin)
        var pendingLayout: LabelLayout? = null

        // Pending label
        val pending = pendingCell
        // The pending label is not clickable and carries no tag, so onClick ignores it.
        if (pending != null) {
            pendingLayout = layoutFor(pending)
            val label = inflater.inflate(R.layout.view_time_line_item, this, false) as TextView
            label.text = pending.label
            setMarginStartCompat(label, pendingLayout.left)
            if (DebugFlags.debugHighlight) {
                label.setBackgroundColor(0x55FF0000)
            }
            myTimeLine.addView(label)
        }

        // Normal labels
        for (i in items.indices) {
            val item = items[i]
            // Normal labels that would collide with the pending label are left out for this pass;
            // the next layoutTimeLine call brings them back.
            if (pendingLayout != null && isSpaced(pendingLayout, item, padding)) continue
            val label = inflater.inflate(item.layoutId, this, false) as TextView
            label.setOnClickListener(this)
            label.text = cells[i].label
            // onClick reads this index back.
            label.tag = i
            setMarginStartCompat(label, item.left)
            myTimeLine.addView(label)
        }
    }

    private fun setSeekBarProgress(progress: Int) {
        seekBarWithLabel.setProgress(progress)
    }

    /**
     * Requires values to be non-empty, to contain an entry with isCurrent, and that entry to have
     * a non-null position; otherwise the indexing or the !! below throws.
     */
    private fun rebuildCells() {
        val values = values
        val inflater = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?)!!
        val l = inflater.inflate(R.layout.view_seekbar_label, this, false) as TextView
        val padding = context.resources.getDimensionPixelSize(R.dimen.base_content_margin)
        val newCells = ArrayList<TimeCell>()
        val newItems = ArrayList<LabelLayout>()
        val startItem = values[0]
        var startCell = TimeCell(0f, startItem.label, startItem, TimeUtils.toLocalTime(startItem.time, scale))
        newCells.add(startCell)
        selectedIndex = values.indexOfFirst { it.isCurrent }
        val currentItem = values[selectedIndex]
        // The current cell is placed at the value's own position, while the start and end cells
        // are pinned to fractions 0 and 1.
        var currentCell = TimeCell(currentItem.position!!, currentItem.label, currentItem, TimeUtils.toLocalTime(currentItem.time, scale))
        val lastItem = values[values.size - 1]
        val endCell = TimeCell(1f, lastItem.label, lastItem, TimeUtils.toLocalTime(lastItem.time, scale))
        newCells.add(currentCell)
        newCells.add(endCell)
        startCell = newCells[0]
        currentCell = newCells[1]
        val finishCell = newCells[2]
        cells = newCells
        run {
            // Generate list of in-between cells based on space between reference cells.
            val label = checkNotNull(measureLabel)
            // Most wide measure label
            label.text = "99:99 AM"
            label.measure(0, 0)
            val labelWidth = label.measuredWidth + padding
            var leftLayout = layoutFor(startCell)
            var rightLayout = layoutFor(currentCell)
            var gap = rightLayout.left - leftLayout.right
            // The number of filler labels is the gap divided by one label width plus padding. For
            // example, a 300 px gap with a 60 px slot width adds 5 cells.
            var gapCount = Math.round(Math.abs(gap)) / labelWidth
            if (gapCount > 0) {
                addCells(newCells, gapCount, startCell, currentCell)
            }
            leftLayout = layoutFor(currentCell)
            rightLayout = layoutFor(finishCell)
            gap = rightLayout.left - leftLayout.right
            gapCount = Math.abs(gap).roundToInt() / labelWidth
            if (gapCount > 0) {
                // Filler cells are added on each side of the current cell separately, so that the
                // current value always keeps its own label.
                addCells(newCells, gapCount, currentCell, finishCell)
            }
        }
        // Generate layouts.
        newItems.clear()
        // Layouts are built after every insertion, so items lines up index by index with the final
        // cells list.
        newCells.forEach { newItems.add(layoutFor(it)) }
        this.items = newItems

        for (cell in cells) {
            if (cell.value != null && cell.value.isCurrent) break
        }

        // Apply labels.
        layoutTimeLine()
    }

    /**
     * Set to progress value picked in real time axis by touch.
     */
    fun seekToTouch(ev: MotionEvent) {
        // Convert touch to progress.
        val seekBarLocation = IntArray(2)
        seekBarWithLabel.seekBar.getLocationOnScreen(seekBarLocation)
        val axisStartMargin = seekBarWithLabel.seekBar.paddingLeft
        var width: Int

        // Left or right edge touched?
        if (ev.getRawX() <= seekBarLocation[0] + axisStartMargin) {
            // Touched left edge.
            width = if (DensityUtils.isRtl(this)) seekBarWithLabel.axisWidth else 0
        } else if (ev.getRawX() >= seekBarLocation[0] + seekBarWithLabel.axisWidth) {
            // Touched right edge.
            width = if (DensityUtils.isRtl(this)) 0 else seekBarWithLabel.axisWidth
        } else {
            // Touched somewhere in the middle.
            val start = if (DensityUtils.isRtl(this)) seekBarWithLabel.seekBar.width + seekBarLocation[0] else seekBarLocation[0]
            width = Math.round(ev.rawX) - start
        }
        width = Math.abs(width)
        val progress = seekBarWithLabel.xToProgress(width.toFloat())
        seekBarWithLabel.setProgress(progress)
        // Emulate progress change event.
        progressChangeListener?.onProgressChanged(seekBarWithLabel.seekBar, progress, true)
    }

    /**
     * Checks whether the touch is over the visible weather retry button.
     */
    fun isTouchOnWeatherRetry(ev: MotionEvent): Boolean {
        if (!isVisible(myWeatherRetryButton)) return false
        val localRect = Rect()
        // getGlobalVisibleRect gives screen coordinates, which match the raw touch coordinates
        // used here.
        if (myWeatherRetryButton.getGlobalVisibleRect(localRect)) {
            return localRect.contains(ev.rawX.toInt(), ev.rawY.toInt())
        }
        return false
    }

    fun showSeekLabel() {
        seekBarWithLabel.startTracking()
    }

    fun hideSeekLabel() {
        seekBarWithLabel.stopTracking()
    }

    override fun onClick(v: View) {
        if (v is TextView) {
            // Maps index in timeline to progress picked in real time axis.
            val tag = v.tag!!
            val index = tag as Int
            // set progress for its center X
            val itemStart = v.x.toInt()
            val itemCenterX = itemStart + v.width / 2
            val progress = seekBarWithLabel.xToProgress(itemCenterX.toFloat())
            DebugLog.logVerbose(TAG, "onClick: picked progress %d for timeline position %d", progress, index)
            seekBarWithLabel.setProgress(progress)
            progressChangeListener?.onProgressChanged(seekBarWithLabel.seekBar, progress, true)
            // A tap is reported as a finished drag, so listeners react the same way as when a
            // touch ends.
            if (progressChangeListener != null) progressChangeListener!!.onStopTrackingTouch(seekBarWithLabel.seekBar)
        }
    }

    override fun onDetachedFromWindow() {
        // Calls clear2 on both dispatchers before the view detaches.
        retryEvent.clear2()
        weatherRetryEvent.clear2()
        super.onDetachedFromWindow()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Skips the work when nothing has changed and the line is empty, for example when there
        // are no items yet.
        if ((!valuesChanged && myTimeLine.childCount == 0)) {
            return
        }
        // Cells are rebuilt after new values arrive, or when the layout bounds change while labels
        // exist, because label positions depend on the axis width.
        if (valuesChanged || (changed && items.isNotEmpty())) {
            rebuildCells()
            valuesChanged = false
        }
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // The pending label is refreshed on every change, including programmatic ones, before the
        // event is forwarded.
        updatePendingCell(progress)
        progressChangeListener?.onProgressChanged(seekBar, progress, fromUser)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        DebugLog.logVerbose(TAG, "onStartTrackingTouch: progress=%d", seekBar.progress)
        progressChangeListener?.onStartTrackingTouch2(seekBar)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        DebugLog.logVerbose(TAG, "onStopTrackingTouch: progress=%d", seekBar.progress)
        progressChangeListener?.onStopTrackingTouch(seekBar)
    }

    fun setMax(max: Int) {
        seekBarWithLabel.setMax(max)
    }

    fun setProgress(progress: Int) {
        // The negative check runs at once, but the progress is applied later by a post to the seek
        // bar.
        if (progress < 0) throw RuntimeException("Invalid progress value $progress")
        seekBarWithLabel.post { this.setSeekBarProgress(progress) }
    }

    fun setRoundingMode(roundingMode: Int) {
        this.roundingMode = roundingMode
    }

    fun setState(state: State) {
        DebugLog.logVerbose(TAG, "setState: %s", state)
        // Every part is reset to hidden and both retry buttons are enabled, so each state starts
        // from the same base.
        myProgressBar.visibility = View.INVISIBLE
        seekBarWithLabel.visibility = View.INVISIBLE
        myTimeLine.visibility = View.INVISIBLE
        weatherCellsBar.visibility = View.INVISIBLE
        myWeatherCellsBarProgress.visibility = View.GONE
        myRetryButton.isEnabled = true
        myRetryButton.visibility = View.GONE
        myWeatherRetryButton.isEnabled = true
        myWeatherRetryButton.visibility = View.GONE
        when (state) {
            TimeLineSeekBar.State.ERROR -> {
                myRetryButton.visibility = View.VISIBLE
            }
            TimeLineSeekBar.State.LOADING -> {
                myProgressBar.visibility = View.VISIBLE
                weatherCellsBar.fillDemoCells()
            }
            else -> {
                myProgressBar.visibility = View.GONE
                seekBarWithLabel.visibility = View.VISIBLE
                myTimeLine.visibility = View.VISIBLE
                // The weather strip is visible only in LOADED; the other loaded states keep its
                // space, showing a spinner or the retry button instead.
                weatherCellsBar.setVisibleOrInvisible(state == TimeLineSeekBar.State.LOADED)
                if (state == TimeLineSeekBar.State.ERROR_LOADING_WEATHER) {
                    // Fits text to fill button area
                    val textFitParams = FitTextViewParamsBuilder(context).build(0, weatherCellsBar.height / 3, myWeatherRetryButton.getText().toString(), 0)
                    val layoutParams = myWeatherRetryButton.layoutParams
                    layoutParams.height = weatherCellsBar.height
                    myWeatherRetryButton.layoutParams = layoutParams
                    myWeatherRetryButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textFitParams.textSize.toFloat())
                    myWeatherRetryButton.includeFontPadding = false
                }

                // Fills cell bar with demo values.
                if (state != TimeLineSeekBar.State.LOADED) weatherCellsBar.fillDemoCells()
                myWeatherRetryButton.setVisibleOrGone(state == TimeLineSeekBar.State.ERROR_LOADING_WEATHER)
                // 'progressbar' for weather loading
                myWeatherCellsBarProgress.setVisibleOrGone(state == TimeLineSeekBar.State.LOADING_WEATHER)
            }
        }
        this.state = state
    }

    fun setValues(values: List<TimeValue>) {
        seekBarWithLabel.setValues(values)
        this.values = values
        valuesChanged = true
        // The cells are rebuilt in the next onLayout and not here, because the label positions
        // need the laid-out axis.
        requestLayout()
    }

    enum class State {
        LOADING,
        ERROR,
        LOADING_WEATHER,
        ERROR_LOADING_WEATHER,
        LOADED
    }

    private class LabelLayout {
        /**
         * The layout to inflate for this label, either the normal item or the day item.
         */
        var layoutId: Int = 0
        /**
         * Horizontal pixel span of the label, used for placement and for the overlap test in
         * isSpaced.
         */
        var left: Float = 0.toFloat()
        var right: Float = 0.toFloat()
    }

    /**
     * One label on the axis. fraction is its position from 0 at the start to 1 at the end. The
     * fourth constructor argument is not stored.
     */
    private class TimeCell {
        val isDay = false
        val fraction: Float
        /**
         * Time plain label.
         */
        val label: String
        /**
         * null if cell is inserted between steps.
         */
        val value: TimeValue?

        constructor(fraction: Float, label: String, time: Long) : this(fraction, label, null, time)

        constructor(fraction: Float, label: String, value: TimeValue?, time: Long) {
            this.fraction = fraction
            this.label = label
            this.value = value
        }
    }

    /**
     * Custom callback use for our purpose.
     */
    interface ProgressChangeListener {
        /**
         * Called when the seek bar reports the start of a tracking touch.
         */
        fun onStartTrackingTouch2(seekBar: SeekBar)
        fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean)
        fun onStopTrackingTouch(seekBar: SeekBar)
    }

    companion object {
        private const val TAG = "YoRadar::TimeLineSeekBar"

        /**
         * Static entry point that returns the same text as format.
         */
        @JvmStatic
        fun formatTime(time: Long): String {
            return format(time)
        }

        /**
         * Time plain label.
         */
        fun format(time: Long): String {
            val c = ClockFormatter.getFormatter()
            // The full formatter is used in 24-hour mode or when the minute is not zero; whole
            // hours in 12-hour mode use the hour-only form.
            return if (c.is24Hour() ||
                    TimeUtils.getMinute(time) != 0) {
                c.format(time, false, false)
            } else {
                // Whole hour.
                c.formatHour(time)
            }
        }
    }
}
