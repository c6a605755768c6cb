/*
 * Full-size overlay that shows a progress message on a translucent background and swallows every
 * touch except those on its cancel button. onInterceptTouchEvent claims every event outside the
 * button's visible rect, and onTouchEvent and the touch listener then consume it. Events inside
 * the rect reach the button, whose click emits cancelSignal. The signal's subscribers are cleared
 * when the view leaves the window.
 */
package yo.valdero.ui.view

import rs.lib.mp.event.Signal
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.i18n.Localization.translate
import yo.app.R

class ProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr), View.OnTouchListener {
    /**
     * Emitted each time the cancel button is clicked.
     */
    @JvmField
    var cancelSignal: Signal<Any> = Signal()

    private val buttonRect = Rect()

    private lateinit var progressText: TextView

    private lateinit var cancelButton: Button

    fun setText(text: String?) {
        progressText.text = text
    }

    fun setCancelable(cancelable: Boolean) {
        cancelButton.visibility = if (cancelable) VISIBLE else GONE
        // Registers the same emitting listener that init already set.
        cancelButton.setOnClickListener { cancelSignal.emit() }
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return true
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        return true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Dropping the subscribers keeps them from being notified through, or held by, a detached
        // view.
        cancelSignal.clear()
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        cancelButton.getGlobalVisibleRect(buttonRect)
        // Raw screen coordinates are tested against the button's global visible rect, so only
        // touches on the button pass through to it.
        return !buttonRect.contains(ev.rawX.toInt(), ev.rawY.toInt())
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.view_progress, this, true)
        setOnTouchListener(this)
        setBackgroundColor(ContextCompat.getColor(context, R.color.radar_grey_transparent))
        this.progressText = findViewById(R.id.progress_text)
        this.cancelButton = findViewById(R.id.cancel_button)
        this.cancelButton.text = translate("Cancel")
        cancelButton.isClickable = true
        cancelButton.setOnClickListener { cancelSignal.emit() }
    }
}
