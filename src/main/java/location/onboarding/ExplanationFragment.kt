/*
 * Explains why location access is wanted before the permission prompt appears, and offers a single
 * Next button that hands control to the onboarding controller's onExplanationNext. All texts are
 * translated when the view is created. A background-access note is visible only below API 30, and
 * it gets an extra ads sentence when the trial state has ads enabled. A decorative image is shown
 * or hidden based on orientation and wallpaper use. That check is rerun on each configuration
 * change, so rotation updates the image without the view being rebuilt.
 */
package location.onboarding

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.config.AppRegistry
import app.device.DeviceInfo
import app.i18n.Localization
import base.BaseFragment
import yo.activity.MainActivity
import yo.app.R

class ExplanationFragment: BaseFragment() {
    init {
        this.setName("ExplanationFragment")
    }

    private fun updateBackgroundImageVisibility(view: View) {
        val isPortrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val useWallpaper = DeviceInfo.useWallpaper
        val imageView = view.findViewById<ImageView>(R.id.image)
        // Example: landscape with the wallpaper in use gives false || false, so the image is GONE;
        // portrait always shows it.
        imageView.visibility = if (isPortrait || !useWallpaper) View.VISIBLE else View.GONE
    }

    private fun onNextClicked(v: View) {
        val activity = activity as MainActivity
        val controller = activity.getOnboarding()
        controller.onExplanationNext()
    }

    override fun isPersistent(): Boolean {
        return false
    }

    @SuppressLint("SetTextI18n")
    override fun doCreateView(
        inflater: LayoutInflater,
        group: ViewGroup?, bundle: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.location_permission_explanation_fragment, group, false)
        val button = view.findViewById<Button>(R.id.button)
        button.text = Localization.translate("Next")
        button.setOnClickListener { v -> onNextClicked(v) }
        val topText = view.findViewById<TextView>(R.id.top_text)
        topText.text =Localization.translate("Allow YoWindow to access your location")
        val bottomText = view.findViewById<TextView>(R.id.bottom_text)
        bottomText.text =Localization.translate("Get accurate weather forecast right for your location.")
        val view1 = view.findViewById<TextView>(R.id.background_info)
        // On API 30 and above the note is GONE, although its text is still built and set below.
        view1.setVisibility(if (Build.VERSION.SDK_INT >= 30) View.GONE else View.VISIBLE);
        var backgroundInfoText: String = Localization.translate("YoWindow accesses device location in the background to display the weather at your current location inside the widgets and the live wallpaper.")
        if (AppRegistry.trialState.isAdsEnabled()) {
            backgroundInfoText += " " + Localization.translate("This data is also used to support ads.")
        }
        view1.text = backgroundInfoText
        updateBackgroundImageVisibility(view)
        return view
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // checkNotNull throws if the fragment has no view when the configuration changes.
        updateBackgroundImageVisibility(checkNotNull(view))
    }

}
