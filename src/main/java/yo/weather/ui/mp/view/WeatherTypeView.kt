/*
 * Compound view that inflates a layout with a selector, an icon and a label, and pushes property
 * values straight into those children. Focus changes toggle the selector's selected state, while
 * the highlight flag is stored as the selector's activated state and restyles label and icon.
 * Children are looked up by id on each access rather than cached.
 */
package yo.weather.ui.mp.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import viewutil.setVisibleOrGone
import yo.app.R

class WeatherTypeView @JvmOverloads constructor(
    context:Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    private var defaultTextColor:Int = 0

    init {
        View.inflate(context, R.layout.weather_type_view, this)
        onFocusChangeListener = OnFocusChangeListener(this::onFocusChange)
        // Captures the layout's original label color before any highlight, so
        // applyHighlight(false) can restore it.
        defaultTextColor = textView.currentTextColor
        // Label starts hidden; setting text does not change its visibility.
        textView.setVisibleOrGone(false)
    }

    private fun onFocusChange(view: View, hasFocus:Boolean) {
        selector.isSelected = hasFocus
    }

    @DrawableRes var iconResId:Int = 0
        set(value) {
            iconView.setImageResource(value)
            field = value
        }

    var text:CharSequence = ""
        set(value) {
            textView.setText(value)
            field = value
        }


    /**
     * No backing field: the value lives in the selector's activated state and is read back from
     * it.
     */
    var isHighLighted:Boolean
        get() { return selector.isActivated }
        set(value) {
            selector.setActivated(value)
            applyHighlight(value)
        }

    private fun applyHighlight(value: Boolean) {
        if (value) {
            textView.setTextColor(Color.WHITE)
            textView.setTypeface(Typeface.DEFAULT_BOLD)
            iconView.setColorFilter(Color.WHITE)
        } else {
            textView.setTextColor(defaultTextColor)
            textView.setTypeface(Typeface.DEFAULT)
            // A transparent filter in ImageView's default SRC_ATOP mode leaves the icon's own
            // colors showing.
            iconView.setColorFilter(Color.TRANSPARENT)
        }
    }

    @get:SuppressLint("WrongViewCast")
    private val selector: View get() = findViewById(R.id.selector)
    private val iconView: ImageView get() = findViewById(R.id.icon)
    @get:SuppressLint("WrongViewCast")
    private val textView: TextView get() = findViewById(R.id.text)


}
