/*
 * Adds up the sizes of widget pieces laid out in a row or column. Each add call records a size and
 * adds its width to totalWidth when horizontal, otherwise its height to the private totalHeight.
 * Sizes come as pixels, as dp, or from measuring text in a centered TextView, and clear resets
 * everything for reuse.
 */
package clock.layout

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import app.alarms.DensityUtils
import kotlin.math.ceil
import kotlin.math.roundToInt

class TextRowLayout(context: Context) {
    private val context: Context
    private val items = ArrayList<WidgetSize>()
    private val measureView: TextView

    var totalWidth: Int = 0
        private set
    private var totalHeight = 0

    init {
        this.context = context
        measureView = TextView(context)
        measureView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        measureView.gravity = Gravity.CENTER
    }

    fun addItem(width: Int, height: Int, horizontal: Boolean) {
        items.add(WidgetSize(width, height))
        if (horizontal) {
            totalWidth += width
        } else {
            totalHeight += height
        }
    }

    /**
     * The text is measured unconstrained at textSize pixels, so the recorded height is the
     * TextView's full line height, not the glyph box.
     */
    fun addText(textSize: Int, text: CharSequence, horizontal: Boolean) {
        val view = measureView
        view.text = text
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        view.measure(0, 0)
        items.add(WidgetSize(view.measuredWidth, view.measuredHeight))
        if (horizontal) {
            totalWidth += items.last().width
        } else {
            totalHeight += items.last().height
        }
    }

    fun addDpItem(widthDp: Int, heightDp: Int, horizontal: Boolean) {
        val width = DensityUtils.dpToPxFloat(context, widthDp.toFloat()).toDouble()
        val height = DensityUtils.dpToPxFloat(context, heightDp.toFloat()).toDouble()
        // Converted dp values are rounded up, e.g. 3dp at density 1.5 is 4.5px and is stored as 5.
        items.add(WidgetSize(ceil(width).roundToInt(), ceil(height).roundToInt()))
        if (horizontal) {
            totalWidth += items.last().width
        } else {
            totalHeight += items.last().height
        }
    }

    fun clear() {
        items.clear()
        totalHeight = 0
        totalWidth = 0
    }
}
