/*
 * Shows a plain loading layout while the onboarding controller waits for detection; it binds no
 * text or listeners, so leaving this screen is driven entirely by the controller.
 */
package location.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import base.BaseFragment
import yo.app.R

class LoadingFragment: BaseFragment() {
    init {
        setName("LoadingFragment")
    }

    override fun isPersistent(): Boolean = false

    override fun doCreateView(
        inflater: LayoutInflater,
        group: ViewGroup?,
        bundle: Bundle?,
    ): View {
        val view = inflater.inflate(R.layout.loading_fragment, group, false)
        return view;
    }

}
