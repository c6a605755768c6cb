package listeners

import android.app.Activity
import android.view.View

/** Toolbar navigation: acts like Back in the activity. */
class BackClickListener(private val activity: Activity?) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity?.onBackPressed()
    }
}
