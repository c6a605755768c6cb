/*
 * Wraps UnlockDialog to build an unlock prompt for a landscape and re-exposes its callbacks as two
 * signals. A dismiss dispatches onCloseSignal. An unlock dispatches onUnlockSignal and then
 * removes all listeners from both signals, so subscribers hear only one unlock.
 */
package app.unlock

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.graphics.drawable.Drawable
import app.config2.Log2
import app.i18n.Localization
import app.res.DrawableLoader
import rs.lib.mp.event.Signal
import app.upsell.UnlockDialog
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection

class UnlockDialogBuilder(private val activity: Activity) {
    @JvmField
    val onUnlockSignal = Signal<Any>()
    @JvmField
    val onCloseSignal = Signal<Any>()
    private val dialogFactory = UnlockDialog(activity)


    init {
        dialogFactory.dismissCallback = {
            onCloseSignal.dispatch()
        }
        dialogFactory.unlockCallback = {
            onUnlockSignal.dispatch()
            onUnlockSignal.removeAll()
            onCloseSignal.removeAll()
        }
    }

    @SuppressLint("InflateParams")
    fun buildForLandscapeId(landscapeId: String): AlertDialog {
        Log2.log("UnlockDialog", "buildForLandscapeId $landscapeId")
        var title = Localization.translate("Get Full Version")
        var message: String? = null
        var icon: Drawable? = null
        var infoDeprecated = false
        val info = LandscapeInfoCollection.get(landscapeId)
        // A landscape-specific title and icon are used only for an existing, premium landscape of
        // type "plugin" that has a manifest. Otherwise the title is generic and there is no icon.
        // A null manifest name throws IllegalStateException.
        if (info != null && info.hasManifest && info.isPremium() && info.getManifest().getType() == "plugin") {
            val manifest = info.getManifest()
            val name = info.getManifest().name
                ?: error("Required value was null.")
            title = Localization.translate("Landscape") + " - " + Localization.translate(name)
            infoDeprecated = true
            icon = DrawableLoader.getDrawable(activity, manifest.drawableId)
        }
        message = Localization.translate("All the landscapes available in Full Version of YoWindow")
        // For such plugin landscapes, the translated trial-over sentence is put in front of the
        // message.
        if (infoDeprecated) {
            message = Localization.translate("Time trial is over.") + " " + message
        }
        return dialogFactory.createDialog(title, message, Localization.translate("Unlock landscape"), icon)
    }
}
