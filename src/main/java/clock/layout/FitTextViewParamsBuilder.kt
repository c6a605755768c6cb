/*
 * Finds a pixel text size at which a string's glyph box fits a height, minus a vertical padding on
 * each side, and optionally a width. build stores the request in the public fields and buildParams
 * reads them. A Paint searches sizes by text bounds, then a TextView measured at that size drives
 * further shrinking for height and width. The result carries the size plus top and bottom values
 * that offset the gap the TextView leaves between its edges and the glyphs.
 */
package clock.layout

import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import app.config2.Log2
import yo.widget.WidgetController

class FitTextViewParamsBuilder(context: Context) {
    private val measureView: TextView
    @JvmField
    var text = ""
    @JvmField
    var widthLimit = 0
    @JvmField
    var heightLimit = 0
    @JvmField
    var padding = 0

    init {
        measureView = TextView(context)
        measureView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    private fun buildParams(): TextParams {
        if (WidgetController.debugMode) {
            Log2.debug(
                "FitTextViewParamsBuilder",
                "build: w=" + widthLimit + ", h=" + heightLimit + ", t=" + text + ", vp=" + padding
            )
        }
        val measure = Paint()
        val probeBounds = Rect()
        // Throws IllegalStateException unless heightLimit is positive and above padding.
        check(heightLimit > padding) { "Padding " + padding + " is greater than height " + heightLimit }
        check(heightLimit > 0) { "Height holds incorrect value " + heightLimit }

        // let text fit a 1/2 of the widget height
        var size = heightLimit / 2
        // The search starts at half the height limit and steps 1px at a time toward the target
        // glyph height, heightLimit minus twice padding, floored at 0.
        measure.textSize = size.toFloat()
        measure.getTextBounds(text, 0, text.length, probeBounds)
        val bounds = Rect(probeBounds)
        var textSize = size

        if (probeBounds.height() <= (heightLimit - 2 * padding).coerceAtLeast(0)) {
            // while bounds height is shorter than expected - increase text size
            while (probeBounds.height() < (heightLimit - 2 * padding).coerceAtLeast(0)) {
                // The loop stops at the first size whose glyphs reach the target, and textSize and
                // bounds keep the size just before it, the last one still shorter. An empty text
                // has zero-height bounds, so it grows until the check throws.
                bounds.set(probeBounds)
                val nextSize = size + 1
                measure.textSize = nextSize.toFloat()
                measure.getTextBounds(text, 0, text.length, probeBounds)
                check(size < 100000)
                // keep the size from the step before the last one
                textSize = size
                size = nextSize
            }
        } else {
            // while bounds is taller than expected - decrease text size
            while (probeBounds.height() > (heightLimit - 2 * padding).coerceAtLeast(0)) {
                // Here the loop stops once the next size fits; textSize and bounds keep the size
                // measured before that step.
                bounds.set(probeBounds)
                val nextSize = size - 1
                measure.textSize = nextSize.toFloat()
                measure.getTextBounds(text, 0, text.length, probeBounds)
                if (size <= 0) {
                    Log2.error("error")
                }
                check(size > 0)
                // keep the size from the step before the last one
                textSize = size
                size = nextSize
            }
        }
        if (WidgetController.debugMode) {
            Log2.debug(
                "FitTextViewParamsBuilder",
                "build: getTextBounds - textSize=" + textSize + ", bounds=" + bounds
            )
        }

        // If TextView height is greater than the widget height - decrease text size to fit the widget height.
        measureView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        measureView.text = text
        measureView.measure(0, 0)
        // bounds.top is negative above the baseline, so baseline plus top is the gap from the
        // view's top to the glyph top, and the bottom gap follows likewise. heightDiff then
        // reduces to bounds.bottom - bounds.top, the glyph height.
        var paddingTop = bounds.top + measureView.baseline
        var paddingBottom = measureView.measuredHeight - (measureView.baseline + bounds.bottom)
        var heightDiff = measureView.measuredHeight - paddingTop - paddingBottom
        // The first check adds padding to heightDiff, the loop takes it from the limit, so both compare
        // glyph height against heightLimit minus twice padding.
        if (heightDiff + 2 * padding > heightLimit) {
            // Each step remeasures both the Paint bounds and the TextView at 1px less, and throws
            // IllegalStateException if the size reaches 0.
            while (heightDiff > heightLimit - 2 * padding) {
                textSize--
                measure.textSize = textSize.toFloat()
                measure.getTextBounds(text, 0, text.length, bounds)
                measureView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
                measureView.measure(0, 0)
                paddingTop = bounds.top + measureView.baseline
                paddingBottom = measureView.measuredHeight - (measureView.baseline + bounds.bottom)
                heightDiff = measureView.measuredHeight - paddingTop - paddingBottom
                check(textSize > 0)
            }
            if (WidgetController.debugMode) {
                Log2.debug(
                    "FitTextViewParamsBuilder",
                    "build: after TextView.measuredHeight check - textSize=" + textSize + ", bounds=" + bounds
                )
                Log2.debug(
                    "FitTextViewParamsBuilder",
                    "build: after TextView h=" + measureView.measuredHeight + ", w=" + measureView.measuredWidth + ", bl=" + measureView.baseline
                )
            }
        }
        var width = measureView.measuredWidth
        // A widthLimit of 0 or less skips this; otherwise the size shrinks 1px at a time until the
        // TextView's measured width fits.
        if (widthLimit > 0) {
            if (width > widthLimit) {
                while (width > widthLimit) {
                    textSize--
                    measure.textSize = textSize.toFloat()
                    measure.getTextBounds(text, 0, text.length, bounds)
                    measureView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
                    measureView.measure(0, 0)
                    paddingTop = bounds.top + measureView.baseline
                    paddingBottom = measureView.measuredHeight - (measureView.baseline + bounds.bottom)
                    width = measureView.measuredWidth
                    heightDiff = measureView.measuredHeight - paddingTop - paddingBottom - 2 * padding
                    check(textSize > 0)
                }
                if (WidgetController.debugMode) {
                    Log2.log(
                        "FitTextViewParamsBuilder",
                        "build: after TextView.measuredWidth check - textSize=" + textSize + ", bounds=" + bounds
                    )
                    Log2.log(
                        "FitTextViewParamsBuilder",
                        "build: after TextView h=" + measureView.measuredHeight + ", w=" + measureView.measuredWidth + ", bl=" + measureView.baseline
                    )
                }
            }
        }
        // Each returned padding is the requested padding minus the measured gap on that side; e.g.
        // padding 2 and a 5px gap above the glyphs give paddingTop -3.
        return TextParams().apply {
            this.paddingTop = -paddingTop + padding
            this.textSize = textSize
            this.paddingBottom = -paddingBottom + padding
        }
    }

    // размер текста подбирается так, чтобы текст вмещался в заданные высоту и ширину.
    fun build(widthLimit: Int, heightLimit: Int, text: String, padding: Int): TextParams {
        this.widthLimit = widthLimit
        this.heightLimit = heightLimit
        this.text = text
        this.padding = padding
        return buildParams()
    }
}
