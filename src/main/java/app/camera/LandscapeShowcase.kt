/*
 * Builds, but does not show, a showcase overlay that highlights the target view under a translated
 * title and a tinted mask. A touch anywhere, including on the target itself, dismisses it, and the
 * target stays touchable while the overlay is up. Dismissal is the only event passed on: it runs
 * the caller's onDismiss, so the caller decides what follows and must show the returned view
 * itself.
 */
package app.camera

import app.alarms.DensityUtils
import android.app.Activity
import android.view.View
import content.ContextColors
import app.i18n.Localization
import app.res.ResourceIds
import uk.co.deanwild.materialshowcaseview.IShowcaseListener
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView

object LandscapeShowcase {
    @JvmStatic
    fun createLandscapeShowcase(activity: Activity, target: View, onDismiss: () -> Unit): MaterialShowcaseView {
        val tintColor = ContextColors.getColor(activity, yo.app.R.color.radar_grey_transparent)
        return MaterialShowcaseView.Builder(activity)
            .setTarget(target)
            .setTitleText(Localization.translate("Create landscape from your photo"))
            .setMaskColour(tintColor)
            .setTargetTouchable(true)
            .setDismissOnTouch(true)
            .setDismissOnTargetTouch(true)
            .setShapePadding(DensityUtils.dipToPixels(activity, 48) / 2)
            .setListener(object : IShowcaseListener {
                // Display is ignored; only dismissal reaches the caller.
                override fun onShowcaseDisplayed(showcaseView: MaterialShowcaseView?) {}

                override fun onShowcaseDismissed(showcaseView: MaterialShowcaseView?) {
                    onDismiss.invoke()
                }
            })
            .build()
    }
}
