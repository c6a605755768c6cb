/*
 * Builds a row that inflates R.layout.yo_switch into itself and forwards checked state, enabled
 * state, the change listener, title and summary to the PropertyView and SwitchCompat inside it.
 * Both children are looked up by id on each access, so they are only reachable once init has
 * inflated the layout.
 */
package yo.lib.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.CompoundButton
import android.widget.FrameLayout
import androidx.appcompat.widget.SwitchCompat
import yo.app.R
import util.setVisibleOrGone

class YoSwitch @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    private val propertyView: PropertyView
        get() = findViewById(R.id.property)

    private val toggle: SwitchCompat
        get() = findViewById(R.id.toggle)

    init {
        init(attrs, defStyleAttr)
    }

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.yo_switch, this, true)

        // Reads the PropertyView styleable, so summaryVisible set on this view controls the inner
        // summary; it defaults to visible when absent.
        val typedArray = context.obtainStyledAttributes(
            attrs, R.styleable.PropertyView, defStyle, 0
        )

        val isSummaryVisible = typedArray.getBoolean(R.styleable.PropertyView_summaryVisible, true)
        typedArray.recycle()
        propertyView.setSummaryVisible(isSummaryVisible)

        // A click anywhere on the row flips the switch, which also fires any listener given to
        // setOnCheckedChangeListener.
        setOnClickListener {
            toggle.isChecked = !toggle.isChecked
        }
    }

    fun isChecked() = toggle.isChecked

    fun setChecked(checked: Boolean) {
        toggle.isChecked = checked
    }

    /**
     * Keeps the row, switch and PropertyView in the same enabled state.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        toggle.isEnabled = enabled
        propertyView.isEnabled = enabled
    }

    fun setOnCheckedChangeListener(listener: CompoundButton.OnCheckedChangeListener?) {
        toggle.setOnCheckedChangeListener(listener)
    }

    fun setSummary(text: CharSequence?) {
        propertyView.setSummary(text)
        // Only null hides the summary view; an empty string keeps it visible.
        setVisibleOrGone(propertyView.summary, text != null)
    }

    fun setText(text: CharSequence?) {
        propertyView.setTitle(text)
    }

}
