/*
 * Sizes the text of a small clock widget and stores the results on a ClockView. Callers set width,
 * height, big and hasTouchButton, then call configure, which derives a text size from the height
 * and gets time, AM/PM and temperature parameters from FitTextViewParamsBuilder. When the width is
 * known, a private TextView measures the time and AM/PM at those sizes. If they overflow half the
 * widget width, both are rebuilt smaller.
 */
package clock.layout

import android.content.Context
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import app.alarms.DensityUtils
import app.config2.Log2
import widget2.ClockView
import yo.app.R
import yo.widget.WidgetController
import kotlin.math.roundToInt

class ClockSmallViewConfigurator(context: Context) {
    private val context: Context
    private val measureView: TextView
    @JvmField
    var hasTouchButton = false

    /**
     * In pixels; 0 or less makes availableWidth return 0, which the builder treats as no limit,
     * and skips the width correction.
     */
    @JvmField
    var width = 0
    @JvmField
    var height = 0
    @JvmField
    var big = false

    init {
        this.context = context
        val view = TextView(context)
        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        measureView = view
    }

    /**
     * Measures both texts unconstrained and sums their widths; e.g. 150px of time plus 50px of AM
     * against 196px available gives 196/200 = 0.98, and the result is 1 when they fit.
     */
    private fun measureTextScale(time: TextParams, amPm: TextParams?): Float {
        val view = measureView
        view.setPadding(0, time.paddingTop, 0, time.paddingBottom)
        view.text = "99:99"
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, time.textSize.toFloat())
        view.measure(0, 0)
        var width = view.measuredWidth
        if (amPm != null) {
            view.setPadding(0, amPm.paddingTop, 0, amPm.paddingBottom)
            view.text = "AM"
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, amPm.textSize.toFloat())
            view.measure(0, 0)
            width += view.measuredWidth
        }
        val maxWidth = availableWidth()
        return if (maxWidth >= width) 1f else maxWidth.toFloat() / width
    }

    /**
     * E.g. width 400px with no touch button at density 1 gives 200 - 4 = 196.
     */
    private fun availableWidth(): Int {
        if (width <= 0) return 0

        var widgetWidth: Int
        if (hasTouchButton) {
            widgetWidth = width - context.resources.getDimensionPixelSize(R.dimen.widget_config_button_touch_width)
        } else {
            widgetWidth = width
        }

        val halfWidth = widgetWidth / 2

        val clockRightMargin = DensityUtils.dpToPx(context, 4)
        return halfWidth - clockRightMargin
    }

    fun configure(configView: ClockView) {
        if (WidgetController.debugMode) {
            Log2.log("ClockSmallViewConfigurator", "configure: w=$width, h=$height, big=$big, ctrl=$hasTouchButton")
        }
        val builder = FitTextViewParamsBuilder(context)

        // Repeating the widest digit gives a worst-case string such as '88:88AM', so any real time
        // fits the same width.
        val fourDigits = getSampleText()
        var text = fourDigits + fourDigits + ":" + fourDigits + fourDigits
        if (configView.hasAmPm()) {
            text += "AM"
        }

        var minHeightSize = DensityUtils.dpToPx(context, 40)
        var maxHeightSize = DensityUtils.dpToPx(context, 71)
        var paddingVertical = DensityUtils.dpToPx(context, 1)
        var minTextSize = DensityUtils.dpToPx(context, 16)
        var maxTextSize = DensityUtils.dpToPx(context, 20)
        if (height > 0) {
            if (big) {
                minHeightSize = DensityUtils.dpToPx(context, 72)
                maxHeightSize = DensityUtils.dpToPx(context, 72)
                minTextSize = DensityUtils.dpToPx(context, 37)
                maxTextSize = DensityUtils.dpToPx(context, 37)
                paddingVertical = DensityUtils.dpToPx(context, 5)
            }
            val targetHeight = height
            // Heights map linearly onto text sizes: at density 1 a 56px height gives rate 16/31 ≈
            // 0.52 and 16 + 2 = 18px. In the big profile min equals max, so rate is infinite or
            // NaN, the product is NaN, and NaN.toInt() is 0, leaving 37dp.
            val rate = (targetHeight - minHeightSize).toFloat() / (maxHeightSize - minHeightSize)
            val textSize = minTextSize + ((maxTextSize - minTextSize) * rate).toInt()
            minTextSize = textSize
        }

        // build e.g. '11:11'
        var params = builder.build(availableWidth(), minTextSize + 2 * paddingVertical, text, paddingVertical)
        configView.setTimeParams(params)

        // double the vertical padding here because the PM/AM time font has a shorter digits box, it's also vertically centered in TextView
        if (configView.hasAmPm()) {
            val timeParams = configView.getTimeParams()
            if (timeParams != null) {
                // No width limit; e.g. time size 60 and padding 1 give a height of 20 + 2 = 22.
                val pmParams = builder.build(0, 2 * paddingVertical + timeParams.textSize / 3, "AM", paddingVertical)
                configView.setAmPmParams(pmParams)
            }
        }

        // scale time font size and update layout if space is not enough for time
        val timeParams = checkNotNull(configView.getTimeParams()) { "Required value was null." }
        if (width > 0) {
            val widthScale = measureTextScale(timeParams, configView.getAmPmParams())
            if (WidgetController.debugMode) {
                Log2.logFormat(
                    "ClockTextSizeCalculator",
                    "configure: width correction %f factor",
                    widthScale
                )
            }

            if (widthScale < 1) {
                val newSize = (widthScale * timeParams.textSize.toFloat()).roundToInt()
                // The shrink is expressed as extra padding at the same height, which leaves the
                // builder less room for glyphs; e.g. size 60 at scale 0.8 gives newSize 48 and 6
                // more pixels on each side.
                val newPadVertical = paddingVertical + (timeParams.textSize - newSize) / 2
                params = builder.build(0, minTextSize + 2 * paddingVertical, "99:99", newPadVertical)
                // double the vertical padding here because the PM/AM time font has a shorter digits box, it's also vertically centered in TextView
                val pm = builder.build(
                    0,
                    2 * newPadVertical + params.textSize / 3,
                    "AM",
                    newPadVertical
                )
                configView.setAmPmParams(pm)
                configView.setTimeParams(params)
            }
        }

        // build '+00'
        params = builder.build(0, minTextSize + 2 * paddingVertical, "+00", (minTextSize + 2 * paddingVertical) / 8)
        // E.g. text size 18 and padding 1 give height 20 and padding 20 / 8 = 2 in integer
        // division.
        configView.setTemperatureParams(params)
    }

    fun getSampleText(): String {
        return findWidestDigit(measureView)
    }

    companion object {
        // find a longest digit to measure time
        fun findWidestDigit(tv: TextView): String {
            // Digits are measured unconstrained at a fixed 10px. The strict comparison keeps the
            // lower digit on a tie, and the view is left holding the last digit at that size.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10f)
            var buf = 0
            var longest = "0"
            for (c in 0..9) {
                val cs = c.toString()
                tv.text = cs
                tv.measure(0, 0)
                if (tv.measuredWidth > buf) {
                    buf = tv.measuredWidth
                    longest = cs
                }
            }
            return longest
        }
    }
}
