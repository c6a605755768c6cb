package navigation

import android.app.Activity
import android.view.View

/** Toolbar navigation of a category list: Back in the host activity. */
class BackNavigationListener(private val activity: Activity?) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity?.onBackPressed()
    }
}
