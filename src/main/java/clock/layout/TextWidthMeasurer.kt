/*
 * Measures how wide a single centered TextView renders text at textSize pixels. textSize must be
 * set before measureWidth, since its default of 0 is applied as given.
 */
package clock.layout

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

class TextWidthMeasurer(context: Context) {
    private val measureView: TextView
    @JvmField
    var textSize = 0

    init {
        measureView = TextView(context)
        measureView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        measureView.gravity = Gravity.CENTER
    }

    private fun applyText(text: CharSequence): TextView {
        val view = measureView
        view.text = text
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        // measure(0, 0) passes unspecified specs, so the width is the text's natural width without
        // wrapping.
        view.measure(0, 0)
        return view
    }

    fun measureWidth(text: CharSequence): Int {
        return applyText(text).measuredWidth
    }
}
