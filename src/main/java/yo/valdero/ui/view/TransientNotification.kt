package yo.valdero.ui.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import yo.app.R

/** Short message shown over the photo editor (faded in and out by the editor steps). */
class TransientNotification @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    /** Over the sky mask the hint gets a dark plate so it stays readable on the tinted photo. */
    fun applyMaskStyle() {
        setBackgroundColor(Color.argb(0xB0, 0, 0, 0))
        findViewById<TextView>(R.id.message)?.setTextColor(Color.WHITE)
    }

    /** The plain hint: no plate, light text over the photo. */
    fun applyDefaultStyle() {
        setBackgroundColor(Color.TRANSPARENT)
        findViewById<TextView>(R.id.message)?.setTextColor(Color.WHITE)
    }
}
