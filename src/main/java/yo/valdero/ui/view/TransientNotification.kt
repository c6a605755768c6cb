package yo.valdero.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** Short message shown over the photo editor (faded in and out by the editor steps). */
class TransientNotification @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr)
