/*
 * Wraps a SeekBar with a floating badge that shows the TimeValue label for the current progress,
 * placed along the track at the thumb position. setValues sets the max to the last index and
 * widens the bar margins so every label fits. Each progress change rebuilds the badge and then
 * forwards the change to the external listener through post. The class also converts between x
 * positions, progress, values and times by linear interpolation over the value list. The file ends
 * with helpers that set a view's start margin.
 */
package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.MarginLayoutParamsCompat
import androidx.core.view.ViewCompat
import timeline.TimeValue
import app.alarms.DensityUtils
import app.alarms.DrawableUtils
import yo.app.R

class SeekBarWithLabel : LinearLayout, SeekBar.OnSeekBarChangeListener {
    /**
     * Index i belongs to progress i. valueToTime and timeToValue look for an adjacent pair that
     * brackets their input, so value and time need to rise along the list for a match.
     */
    private var values: List<TimeValue> = emptyList()
    /**
     * False while the user drags the thumb; decides whether newly built badges are visible.
     */
    private var labelVisible = true
    /**
     * Text for the next badge, set before the progress changes so updateLabel can show it.
     */
    private var labelText: String? = null
    private var externalSeekBarListener: SeekBar.OnSeekBarChangeListener? = null
    private var progressLabel: TextView? = null

    var extSeekBarChangeListener: SeekBar.OnSeekBarChangeListener?
        get() = externalSeekBarListener
        set(listener) {
            externalSeekBarListener = listener
        }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews(context)
    }

    private fun initViews(context: Context) {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_seekbar_with_label, this, true)
        seekBar.setOnSeekBarChangeListener(this)
        progressLabel = findViewById(R.id.tv_progress)
        myBadgeSection.visibility = View.GONE
        seekBar.thumb = DrawableUtils.createTinted(
            getContext(),
            R.drawable.ic_radar_thumb_circle,
            R.color.radar_progress_color
        )
    }

    val seekBar: SeekBar
        get() = findViewById(R.id.bar)

    fun setMax(max: Int) {
        seekBar.max = max
    }

    val labelForProgress: String
        get() = formatProgress(seekBar.progress)

    fun getProgress(): Int {
        return seekBar.progress
    }

    /**
     * SeekBar does not call onProgressChanged when the progress stays the same, so in that case
     * the label is refreshed directly.
     */
    fun setProgress(progress: Int) {
        val label = formatProgress(progress)
        val currentProgress = seekBar.progress
        setLabelAndProgress(label, progress)
        if (currentProgress == progress) {
            updateLabel(progress)
        }
    }

    protected fun setLabelAndProgress(label: String?, progress: Int) {
        labelText = label
        seekBar.progress = progress
    }

    fun formatProgress(progress: Int): String {
        // Progress with no matching value, as before setValues, falls back to the plain number.
        return if (progress < values.size) {
            values[progress].label
        } else {
            progress.toString()
        }
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Before layout the width is 0 and pixel positions cannot be computed, so the change is
        // dropped, along with the external callback.
        if (seekBar.width == 0) return
        labelText = formatProgress(progress)
        updateLabel(progress)
        // Posted, so the external listener runs after this callback returns and after the badge
        // has been rebuilt.
        post {
            externalSeekBarListener?.onProgressChanged(
                seekBar,
                progress,
                fromUser
            )
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        // Only badges built from now on are hidden; the current one keeps its visibility.
        labelVisible = false
        if (externalSeekBarListener != null) {
            externalSeekBarListener!!.onStartTrackingTouch(seekBar)
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        labelVisible = true
        // progressLabel is the last badge added, so it becomes visible again at once.
        progressLabel?.visibility = VISIBLE
        if (externalSeekBarListener != null) {
            externalSeekBarListener!!.onStopTrackingTouch(seekBar)
        }
    }

    /**
     * Lets callers run the same hide-and-notify path as a real drag start; stopTracking does the
     * same for a drag end.
     */
    fun startTracking() {
        onStartTrackingTouch(seekBar)
    }

    fun stopTracking() {
        onStopTrackingTouch(seekBar)
    }

    // Leaves room at both ends of the seek bar for half of the widest label.
    private fun layoutLabels() {
        // A single throwaway TextView is measured with each label in turn, and measure(0, 0) gives
        // its natural width. The start margin is half the widest label minus the padding, so
        // padding plus margin equals that half. With a widest label of 80 and padding of 16, the
        // margin is 24 and the track starts 40 px in.
        if (values.isEmpty()) {
            return
        }
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val labelView = inflater.inflate(
            R.layout.view_seekbar_label,
            this,
            false
        ) as TextView
        var widestLabel = 0
        for (i in values.indices) {
            labelView.text = values[i].label
            labelView.measure(0, 0)
            widestLabel = Math.max(widestLabel, labelView.measuredWidth)
        }
        val halfWidestLabel = widestLabel / 2
        val lp = seekBar.layoutParams
        if (lp is MarginLayoutParams) {
            val start = ViewCompat.getPaddingStart(seekBar)
            val end = ViewCompat.getPaddingEnd(seekBar)
            MarginLayoutParamsCompat.setMarginStart(lp, halfWidestLabel - start)
            MarginLayoutParamsCompat.setMarginEnd(lp, halfWidestLabel - end)
            seekBar.layoutParams = lp
        }
        this.postInvalidate()
    }

    private val myBadgeSection: ViewGroup
        get() = findViewById(R.id.badge_section)

    /**
     * w / max is the pixel width of one step. With an axis of 300 px and a max of 10, each step is
     * 30 px, so x 95 gives 3.16 and then 3. Larger x values are clamped to max.
     */
    fun xToProgress(x: Float): Int {
        val w = axisWidth.toFloat()
        val max = seekBar.max.toFloat()
        val v = x / (w / max)
        return Math.min(max, v).toInt()
    }

    /**
     * Scales progress / max to the axis width: max 10, progress 4 and width 300 give 120.
     */
    private fun progressToPixel(progress: Int): Int {
        val axisLength: Float = seekBar.max.toFloat()
        val progressCoefficient = progress.toFloat() / axisLength
        return (axisWidth * progressCoefficient).toInt()
    }

    private fun updateLabel(progress: Int) {
        // The badge section holds just one label, and each update replaces it.
        myBadgeSection.removeAllViews()
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val labelView =
            inflater.inflate(R.layout.view_seekbar_label, this, false) as TextView
        val axisStart = axisStart
        val axisWidth = axisWidth
        val labelPosition = progressToPixel(progress)
        labelView.text = labelText
        labelView.measure(0, 0)
        // Half of the measured label width, passed below as a negative offset.
        val labelWidth = labelView.measuredWidth / 2
        var marginStart: Int
        // Progress 0 is placed from axisStart and the max from axisStart plus axisWidth, without
        // using progressToPixel. Every other step adds its pixel position. Each call also passes
        // the layout direction.
        marginStart = if (progress == 0) {
            DensityUtils.relativeOffset(DensityUtils.isRtl(this), axisStart, -labelWidth)
        } else {
            if (progress == seekBar.max) {
                DensityUtils.relativeOffset(DensityUtils.isRtl(this), axisStart, axisWidth, -labelWidth)
            } else {
                DensityUtils.relativeOffset(DensityUtils.isRtl(this), axisStart, labelPosition, -labelWidth)
            }
        }
        setMarginStartCompat(labelView, marginStart)
        val visibility = if (labelVisible) VISIBLE else INVISIBLE
        labelView.visibility = visibility
        myBadgeSection.addView(labelView)
        // Kept so onStopTrackingTouch can make this badge visible.
        progressLabel = labelView
        invalidate()
    }

    /**
     * Start padding plus start margin of the seek bar, the offset at which its track begins.
     */
    val axisStart: Int
        get() {
            val lp = seekBar.layoutParams
            val start = ViewCompat.getPaddingStart(seekBar)
            return if (lp is MarginLayoutParams) {
                start + MarginLayoutParamsCompat.getMarginStart(lp)
            } else start
        }

    val axisEnd: Int
        get() {
            val lp = seekBar.layoutParams
            val end = ViewCompat.getPaddingEnd(seekBar)
            return if (lp is MarginLayoutParams) {
                end + MarginLayoutParamsCompat.getMarginEnd(lp)
            } else end
        }

    /**
     * Track length in pixels, the bar width minus both paddings; it is 0 before layout.
     */
    val axisWidth: Int
        get() {
            return seekBar.width - (ViewCompat.getPaddingStart(seekBar) + ViewCompat.getPaddingEnd(seekBar))
        }

    fun setValues(values: List<TimeValue>) {
        this.values = values
        // The max is the last index, so progress indexes values directly.
        setMax(this.values.size - 1)
        layoutLabels()
        invalidate()
    }

    /**
     * Takes the first adjacent pair that brackets the value and rounds the fraction to a whole
     * percent before interpolating the time. Pairs (value 2, time 1000) and (value 4, time 3000)
     * with value 3 give p = 50, then 1000 + 2000 * 50 / 100 = 2000. It returns -1 for an empty
     * list or when no pair matches.
     */
    fun valueToTime(value: Float): Long {
        if (values.isEmpty()) return -1
        for (i in 0 until values.size - 1) {
            val v1 = values[i]
            val v2 = values[i + 1]
            if (value >= v1.value && value <= v2.value) {
                val p = Math.round((value - v1.value) / (v2.value - v1.value) * 100f)
                return v1.time + (v2.time - v1.time) * p / 100L
            }
        }
        return -1
    }

    /**
     * Interpolates the value without rounding. With the same pairs, time 1500 gives 2 + 500 / 2000
     * * 2 = 2.5. It returns 0 for an empty list or when no pair matches.
     */
    fun timeToValue(time: Long): Float {
        if (values.isEmpty()) return 0.0f
        for (i in 0 until values.size - 1) {
            val v1 = values[i]
            val v2 = values[i + 1]
            if (time >= v1.time && time <= v2.time) {
                return v1.value + (time - v1.time).toFloat() / (v2.time - v1.time) * (v2.value - v1.value)
            }
        }
        return 0.0f
    }

    private fun setProgressLabels(labels: List<String>) {}
}

/**
 * Places the view at the given start margin inside its parent (margin layout params only).
 */
internal fun setMarginStartCompat(view: View, marginStart: Float) {
    // Rounds to the nearest pixel, so 12.5 becomes 13.
    setMarginStartCompat(view, Math.round(marginStart))
}

internal fun setMarginStartCompat(view: View, marginStart: Int) {
    val lp = view.layoutParams
    // Views with other layout params are left unchanged. Assigning the params back makes the view
    // lay out again with the new margin.
    if (lp is ViewGroup.MarginLayoutParams) {
        MarginLayoutParamsCompat.setMarginStart(lp, marginStart)
        view.layoutParams = lp
    }
}
