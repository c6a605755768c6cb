/*
 * Shows the IP-detected location and asks the user to confirm it with Yes or No buttons. When the
 * view is created, it gets the onboarding controller from the hosting activity. It binds the two
 * buttons to the controller's onConfirmationOk and onConfirmationNo, and fills the top text with
 * the display name of the controller's IP location. The fragment keeps no state of its own, so
 * every decision is made by the controller.
 */
package location.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.i18n.Localization
import app.location.LocationInfoCollection
import base.BaseFragment
import yo.activity.MainActivity
import yo.app.R

class ConfirmationFragment: BaseFragment() {
    init {
        setName("ConfirmationFragment")
    }

    private fun onConfirmationOkClick(controller: LocationOnboardingController, view: View) {
        controller.onConfirmationOk()
    }

    private fun onConfirmationNoClick(controller: LocationOnboardingController, view: View) {
        controller.onConfirmationNo()
    }

    override fun isPersistent(): Boolean = false

    override fun doCreateView(
        inflater: LayoutInflater,
        group: ViewGroup?,
        bundle: Bundle?,
    ): View {
        val view = inflater.inflate(R.layout.ip_location_confirmation_fragment, group, false)
        // The host must be a MainActivity, or this cast throws. The controller is fetched once and
        // captured by both click listeners.
        val activity = activity as MainActivity
        val controller = activity.getOnboarding()
        val buttonRight = view.findViewById<Button>(R.id.right_button)
        buttonRight.isActivated = true
        buttonRight.text = Localization.translate("Yes")
        buttonRight.setOnClickListener { view -> onConfirmationOkClick(controller, view) }
        val buttonLeft = view.findViewById<Button>(R.id.left_button)
        buttonLeft.text = Localization.translate("No")
        buttonLeft.setOnClickListener { view -> onConfirmationNoClick(controller, view) }
        bindText(view, controller)
        return view
    }

    private fun bindText(view: View, controller: LocationOnboardingController) {
        val bindLocName: TextView = view.findViewById(R.id.top_text)
        // The controller must already hold an IP location when this view is built; a null value
        // throws rather than showing an empty name.
        val ipLocationInfo = controller.getIpLocation() ?: throw NullPointerException("ipLocationInfo is null")
        val location = LocationInfoCollection.getByIdOrThrow(ipLocationInfo.id)
        bindLocName.text = location.displayName
        view.findViewById<TextView>(R.id.bottom_text).text =Localization.translate("Is this your location?")
    }
}
