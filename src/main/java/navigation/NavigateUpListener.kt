package navigation

import android.app.Activity
import android.view.View

/** Toolbar navigation of the photo editor: Back in the host activity (which walks the editor steps). */
class NavigateUpListener(private val activity: Activity?) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity?.onBackPressed()
    }
}
