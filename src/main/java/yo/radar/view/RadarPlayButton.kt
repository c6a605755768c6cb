/*
 * Image button that toggles between a play state and a pause state on each click. It emits
 * playSignal or pauseSignal for the state it was in, then switches its icon to the other state.
 * setActionState sets the state directly without emitting anything, disable and enable dim the
 * button and block or allow clicks, and both signals lose their listeners on detach.
 */
package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageButton
import rs.lib.mp.event.Signal
import yo.app.R

class RadarPlayButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageButton(context, attrs, defStyleAttr) {
    /**
     * 0 means play and 1 means pause; any other value leaves the icon as it was and makes clicks
     * do nothing.
     */
    private var actionState = 0
    @JvmField
    var playSignal = Signal<Any?>()
    @JvmField
    var pauseSignal = Signal<Any?>()

    init {
        val button = this
        setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                button.onButtonClicked()
            }

        })
        // Starts in the play state, so the first click emits playSignal.
        setActionState(0)
    }

    private fun onButtonClicked() {
        handleAction(actionState)
    }

    /**
     * A click in play emits playSignal and then shows pause; a click in pause emits pauseSignal
     * and then shows play.
     */
    private fun handleAction(action: Int) {
        when (action) {
            ACTION_PLAY -> {
                playSignal.emit()
                setActionState(ACTION_PAUSE)
            }
            ACTION_PAUSE -> {
                pauseSignal.emit()
                setActionState(ACTION_PLAY)
            }
        }
    }

    fun disable() {
        // Half alpha gives the dimmed look, and isEnabled false stops click handling.
        alpha = 0.5f
        isEnabled = false
    }

    fun enable() {
        alpha = 1f
        isEnabled = true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        playSignal.removeAll()
        pauseSignal.removeAll()
    }

    /**
     * The state is stored even when it is unknown, but the image changes only for the two known
     * states.
     */
    fun setActionState(action: Int) {
        actionState = action
        var drawable = 0
        when (actionState) {
            ACTION_PLAY -> drawable = R.drawable.ic_play_circle_outline_white_v
            ACTION_PAUSE -> drawable = R.drawable.ic_pause_circle_outline_white_v
            else -> return
        }
        setImageResource(drawable)
    }

    companion object {
        private const val ACTION_PLAY = 0
        private const val ACTION_PAUSE = 1
    }
}
