/*
 * Horizontal bar, inflated from its layout, that holds a play button and a time line seek bar and
 * can take over touches landing near the seek bar. That lets the user scrub without hitting the
 * thin track exactly. onInterceptTouchEvent claims a down event that isTouchOnSeekBar accepts and
 * sets isDragging. The bar's own touch listener then shows the seek label, seeks on down and move,
 * and hides the label and ends the drag on up. Interception happens only while interceptEnabled is
 * true.
 */
package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import app.log.DebugLog
import yo.app.R

class RadarTimeControlBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(
    context, attrs, defStyleAttr
) {
    /**
     * Set when a down event near the seek bar is intercepted; onTouch ignores every event while it
     * is false.
     */
    private var isDragging = false
    private var interceptEnabled = false

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        LayoutInflater.from(context).inflate(R.layout.view_radar_time_control_bar, this, true)
        // Receives the events that onInterceptTouchEvent claimed.
        setOnTouchListener(OnTouchListener { v, event -> onTouch(v, event) })
    }

    /**
     * Both children are looked up by id on each access rather than cached.
     */
    val playButton: RadarPlayButton
        get() = findViewById(R.id.btn_action)
    val timeLineSeekBar: TimeLineSeekBar
        get() = findViewById(R.id.sb_current_time)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!interceptEnabled) {
            return false
        }
        // Any event other than a down clears isDragging and passes through. Once a down has been
        // intercepted, Android delivers the rest of that gesture to this view's own touch handling
        // instead of this method.
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                if (isTouchOnSeekBar(ev)) {
                    DebugLog.logVerbose(TAG, "onInterceptTouchEvent: intercepting action=%d", ev.action)
                    isDragging = true
                    return true
                }
                isDragging = false
                return false
            }
            MotionEvent.ACTION_UP -> {
                isDragging = false
                return false
            }
            else -> {
                isDragging = false
                return false
            }
        }
    }

    // The touch counts when it is above or below the seek bar track,
    // or beside the track within the seek bar section.
    private fun isTouchOnSeekBar(ev: MotionEvent): Boolean {
        // Touches on the weather retry control are left for that control.
        if (timeLineSeekBar.isTouchOnWeatherRetry(ev)) return false
        val seekBar: SeekBar = timeLineSeekBar.seekBarWithLabel.seekBar
        val selfLoc = IntArray(2)
        getLocationOnScreen(selfLoc)
        val seekBarLoc = IntArray(2)
        seekBar.getLocationOnScreen(seekBarLoc)
        // Left and top edges of the track in screen coordinates, inside the seek bar padding, so
        // they can be compared with the raw event coordinates.
        val seekBarLeft = (seekBarLoc[0] + seekBar.paddingLeft).toFloat()
        val seekBarTop = (seekBarLoc[1] + seekBar.paddingTop).toFloat()
        // Between the top of this bar and the top of the track.
        val aboveSeekBar = ev.rawY < seekBarTop && ev.rawY > selfLoc[1]
        val insideSeekValues = ev.rawX > seekBarLeft &&
                ev.rawX < seekBarLeft + timeLineSeekBar.seekBarWithLabel.axisWidth
        // The lower limit is this bar's height measured down from the track top.
        val belowSeekBar =
            ev.rawY > seekBarTop + seekBar.height && ev.rawY < seekBarTop + height
        val seekBarSectionLoc = IntArray(2)
        val seekBarSection: View = this.seekBarSection
        seekBarSection.getLocationOnScreen(seekBarSectionLoc)
        val leftOfSeekBar =
            ev.rawX <= seekBarLeft && ev.rawX >= seekBarSectionLoc[0]
        val rightOfSeekBar =
            ev.rawX >= seekBarLeft + timeLineSeekBar.seekBarWithLabel.axisWidth
                    && ev.rawX <= seekBarSectionLoc[0] + seekBarSection.width
        val inVerticalRange = ev.rawY >= seekBarSectionLoc[1] &&
                ev.rawY <= seekBarSectionLoc[1] + seekBarSection.height
        // && binds tighter than ||, so this reads as four alternatives. The touch counts if it is
        // above or below the track within its horizontal extent, or to the left or right of the
        // track within the section's vertical bounds. A touch 5 px left of the track start but
        // inside the section vertically is accepted through leftOfSeekBar.
        return aboveSeekBar &&
                insideSeekValues ||
                belowSeekBar &&
                insideSeekValues ||
                leftOfSeekBar &&
                inVerticalRange ||
                rightOfSeekBar &&
                inVerticalRange
    }

    fun setPlayVisible(visible: Boolean) {
        // GONE hides the button and removes it from layout.
        playButton.visibility = if (visible) VISIBLE else GONE
    }

    private val seekBarSection: View
        get() = findViewById(R.id.seek_bar_section)

    /**
     * Drives the seek bar during a drag; returning true consumes the event.
     */
    fun onTouch(v: View?, event: MotionEvent): Boolean {
        if (!isDragging) {
            return false
        }
        if (isTouchOnSeekBar(event)) {
            DebugLog.logVerbose(TAG, "onTouch: action=%d", event.action)
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    timeLineSeekBar.showSeekLabel()
                    timeLineSeekBar.seekToTouch(event)
                    return true
                }
                MotionEvent.ACTION_UP -> {
                    isDragging = false
                    timeLineSeekBar.hideSeekLabel()
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    timeLineSeekBar.seekToTouch(event)
                    return true
                }
            }
        }
        // An up outside the accepted area still ends the drag and hides the seek label.
        if (event.action == MotionEvent.ACTION_UP) {
            isDragging = false
            timeLineSeekBar.hideSeekLabel()
        }
        return false
    }

    companion object {
        private const val TAG = "YoRadar::RadarTimeControlBar"
    }
}
