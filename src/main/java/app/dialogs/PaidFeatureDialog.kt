/*
 * A paywall dialog for one paid feature, configured through its setters and properties and then
 * shown with show(), which inflates the layout and chooses which boxes are visible. The user can
 * open the store for featureId, try the feature during a trial, or unlock it through a reward
 * video or a plain try button. show() stores the dialog and openFeatureCallback that the click
 * handlers and onRewardResult later use, so it must run first. createRewardController() must be
 * called before show() for the video path to appear. Every dismissal disposes the reward
 * controller and fires changeEvent; only cancellation runs onDismissAction.
 */
package app.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.upsell.StoreLauncher
import app.i18n.Localization
import app.i18n.Localization.translate
import com.google.android.material.button.MaterialButton
import com.squareup.picasso.Picasso
import app.locationsearch.RewardedVideoWithFallbackController
import app.device.DeviceInfo
import rs.lib.mp.event.Signal
import rs.lib.mp.color.ColorUtils
import app.res.DrawableLoader
import yo.app.R

class PaidFeatureDialog(private val fragment: Fragment, private val title: String?, private val summary: String?, private val featureId: Int) {
    /**
     * When true, the app name box is hidden and the reward box is offered unless a trial is
     * running; when false, only the app name box is shown.
     */
    var rewardEnabled = true
    /**
     * Assigned in show(); the default cancelCallback and onRewardResult read it, so calling them
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var dialog: Dialog
    private var fullVersionDescription: String? = null
    private var rewardText: String? = null
    private var notNowText: String? = null
    private var notNowVisible = true
    var onDismissAction: Runnable? = null
    private val onCancelListener = DialogInterface.OnCancelListener { di: DialogInterface -> onDialogCancel(di) };
    private val dismissListener = DialogInterface.OnDismissListener { di: DialogInterface -> onDialogDismiss(di) }
    /**
     * requireActivity throws IllegalStateException if the fragment is not attached, so every use
     * of this getter needs an attached fragment.
     */
    private val activity get() = fragment.requireActivity()

    /**
     * -1 means no local image: the image view is hidden and has no click handler.
     */
    var imageResId = -1
    /**
     * Any nonzero value shows the trial box and suppresses the reward box.
     */
    var trialDaysLeft = 0

    private var imageBaseUrl: String? = null
    private var languages: String? = null

    private var rewardController: RewardedVideoWithFallbackController? = null
    /**
     * Set by show() and called by the try buttons and by onRewardResult.
     */
    private lateinit var openFeatureCallback: () -> Unit
    /**
     * Calling cancel() fires onCancelListener and then the dismiss listener; the not-now link
     * calls this, so replacing it changes that link's behaviour.
     */
    var cancelCallback: () -> Unit = {
        dialog.cancel()
    };
    /**
     * Receives every reward result, after openFeatureCallback and before the controller is
     * disposed.
     */
    var rewardCallback: ((result: RewardedVideoWithFallbackController.Result) -> Unit)? = null

    fun setLegacyFlagA(value: Boolean) {
        // Does nothing.
    }

    fun setLegacyFlagB(value: Boolean) {
        // Does nothing.
    }

    /**
     *
     * @param baseUrl - base url of the localized images
     * @param languages = comma-separated list of supported languages
     */

    fun setImageSource(baseUrl: String?, languages: String?) {
        imageBaseUrl = baseUrl
        this.languages = languages
    }

    /**
     * Translated once, when the dialog object is constructed, not when it is shown.
     */
    var addButtonText: String = translate("Get Full Version");

    /**
     * Creates the controller for playing reward videos.
     * It is disposed when the dialog is dismissed.
     */
    fun createRewardController() {
        // Routes the controller's finish signal to onRewardResult, which opens the feature,
        // disposes the controller and dismisses the dialog.
        rewardController = RewardedVideoWithFallbackController(activity).apply {
            onFinishSignal.addFunction { onRewardResult(it.result) }
        }
    }

    private fun playRewardVideo() {
        // Reached only from the video button when a controller existed at show() time; if it was
        // disposed meanwhile, checkNotNull throws IllegalStateException.
        checkNotNull(rewardController).start()
    }

    fun setFullVersionDescription(description: String?) {
        fullVersionDescription = description
    }

    fun setRewardText(text: String?) {
        rewardText = text
    }

    fun setNotNowText(text: String?) {
        notNowText = text
    }

    fun setNotNowVisible(visible: Boolean) {
        notNowVisible = visible
    }

    fun show(openFeatureCallback: () -> Unit) {
        this.openFeatureCallback = openFeatureCallback
        val builder = AlertDialog.Builder(activity)
        val top = LayoutInflater.from(activity)
            .inflate(R.layout.paid_feature_dialog_layout, null)
        // Landscape on a tablet hides both the summary and the image to save vertical space.
        val portrait = activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

        val yowindowBox = top.findViewById<View>(R.id.yowindow_box)
        yowindowBox.visibility = if (rewardEnabled) View.GONE else View.VISIBLE
        if (!rewardEnabled) {
            val appName = translate("YoWindow Weather")
            top.findViewById<TextView>(R.id.app_name).text = appName
        }

        val title = top.findViewById<TextView>(R.id.title)
        title.visibility = if (this.title == null) View.GONE else View.VISIBLE
        if (this.title != null) {
            title.text = this.title
        }
        val summaryView = top.findViewById<TextView>(R.id.summary)
        summaryView.visibility = if (this.summary == null || (!portrait && DeviceInfo.isTablet)) View.GONE else View.VISIBLE
        if (this.summary != null) {
            summaryView.text = this.summary
        }
        // Falls back to a translated default when no description was set; the view itself stays
        // hidden.
        var fullVersionDescription = this.fullVersionDescription
        if (fullVersionDescription == null) {
            fullVersionDescription = translate("Remove limitations")
        }
        val fullVersionDescriptionTextView = top.findViewById<TextView>(R.id.full_version_description)
        fullVersionDescriptionTextView.visibility = View.GONE
        fullVersionDescriptionTextView.text = fullVersionDescription
        // Cancelable lets the back key cancel the dialog, which goes through onDialogCancel.
        builder.setView(top).setCancelable(true)
        val dialog = builder.create()
        this.dialog = dialog
        dialog.setOnDismissListener(dismissListener)
        dialog.setOnCancelListener(onCancelListener)
        val add = top.findViewById<MaterialButton>(R.id.add_button)
        add.text = addButtonText
        add.setOnClickListener { view: View -> onFeatureClick(view) }
        val image = top.findViewById<ImageView>(R.id.image)
        if (imageResId != -1) {
            image.setImageDrawable(activity.resources.getDrawable(imageResId))
            image.setOnClickListener { view: View -> onFeatureImageClick(view) }
        }
        image.visibility = if (imageResId == -1 || (!portrait && DeviceInfo.isTablet)) View.GONE else View.VISIBLE

        // Picks the remote image language: "uk" maps to "ru"; with languages "en,ru" a "ru" user
        // gets ru, a "de" user falls back to en; with "fr,de" an "it" user gets null and no image
        // is loaded; null languages also load nothing.
        val languageCode = Localization.toLanguageCode(Localization.language)
        // Ukrainian uses the Russian images
        var code: String? = if (languageCode == "uk") "ru" else languageCode
        val languages = languages
        if (languages == null) {
            code = null
        } else {
            val languageList = languages.split(",")
            if (code == null || !languageList.contains(code)) {
                code = null
            }
            if (code == null && languageList.contains("en")) {
                code = "en"
            }
        }
        if (code != null) {
            // For code "ru" the URL is imageBaseUrl + "/ru.jpg".
            val url = imageBaseUrl + "/" + code + ".jpg"
            // fit() defers loading until the image view has a size and scales to it; the local
            // resource is shown while loading.
            Picasso.get()
                .load(url)
                .fit()
                .placeholder(imageResId)
                .into(image)
        }
        val trialDaysCount = trialDaysLeft != 0
        top.findViewById<View>(R.id.trial_box).visibility = if (trialDaysCount) View.VISIBLE else View.GONE
        if (trialDaysCount) {
            val notice = top.findViewById<TextView>(R.id.trial_days_left_notice);
            // A value of 1 recolours the notice and shows "Final day"; 3 shows "Days left: 3".
            val s = if (trialDaysLeft == 1) {
                notice.setBackgroundColor(ColorUtils.withAlpha(0xaf1900))
                notice.setTextColor(-1)
                translate("Final day")
            } else {
                translate("Days left:") + " " + trialDaysLeft
            }
            notice.text = s
            val tryButton = top.findViewById<Button>(R.id.try_button)
            tryButton.text = translate("Try")
            // Unlocks immediately and closes the dialog without cancelling it, so onDismissAction
            // does not run.
            tryButton.setOnClickListener { view: View? ->
                openFeatureCallback();
                dialog.dismiss()
            }
        }
        val rewardBox = top.findViewById<View>(R.id.reward_box)
        rewardBox.visibility = if (rewardEnabled) View.VISIBLE else View.GONE
        // The reward box appears only when rewards are enabled and no trial is running.
        if (rewardEnabled) {
            val show = !trialDaysCount
            rewardBox.visibility = if (show) View.VISIBLE else View.GONE
            if (show) {
                val watchRewardText = top.findViewById<TextView>(R.id.watch_reward_text)
                var text = rewardText
                if (text == null) {
                    text = translate("Watch a short video to unlock the feature")
                }
                watchRewardText.text = text
                // True only if createRewardController() ran before show(); otherwise the button
                // becomes a plain try button.
                val withReward = (rewardController != null)
                watchRewardText.visibility = if (withReward) View.VISIBLE else View.GONE
                val watchVideoButton = top.findViewById<MaterialButton>(R.id.watch_reward_video)
                watchVideoButton.text = if (withReward) Localization.watchAdLabel else translate("Try")
                if (withReward) {
                    watchVideoButton.icon = DrawableLoader.getDrawable(activity, R.drawable.ic_play_circle_outline_white_24dp)
                }
                watchVideoButton.setOnClickListener { view: View? ->
                    if (withReward) {
                        playRewardVideo()
                        // Returning keeps the dialog open while the video plays; onRewardResult
                        // closes it when playback finishes.
                        return@setOnClickListener
                    }
                    openFeatureCallback();
                    dialog.dismiss()
                }
            }
        }
        var notNow = notNowText
        if (notNow == null) {
            notNow = translate("Not now")
        }
        val underlined = SpannableString(notNow)
        // Underlines the whole not-now text, from index 0 to its length.
        underlined.setSpan(UnderlineSpan(), 0, underlined.length, 0)
        val notNowView = top.findViewById<TextView>(R.id.not_now)
        notNowView.visibility = if (notNowVisible) View.VISIBLE else View.GONE
        notNowView.text = underlined
        notNowView.setOnClickListener { view: View? -> cancelCallback() }
        // A touch outside the dialog cancels it, which runs onDismissAction.
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }

    private fun onRewardResult(result: RewardedVideoWithFallbackController.Result) {
        // Every result code except 6 opens the feature; code 6 is passed only to rewardCallback.
        if (result.code != 6) {
            openFeatureCallback()
        }
        rewardCallback?.invoke(result)
        // Disposed and cleared before dismiss(), so onDialogDismiss finds null and does not
        // dispose it a second time.
        checkNotNull(rewardController).dispose()
        rewardController = null
        dialog.dismiss()
    }

    private fun onFeatureClick(view: View) {
        // The add button and the image both open the store page for featureId and leave the dialog
        // open.
        StoreLauncher.launchStore(activity, featureId)
    }

    private fun onFeatureImageClick(view: View) {
        StoreLauncher.launchStore(activity, featureId)
    }

    private fun onDialogCancel(di: DialogInterface) {
        // Runs only on cancellation (back key, outside touch, default not-now), not on a plain
        // dismiss.
        onDismissAction?.run();
    }

    private fun onDialogDismiss(di: DialogInterface) {
        // Releases a controller still alive when the dialog closes another way, such as through a
        // try button.
        rewardController?.dispose()
        rewardController = null
        // Dispatched with null on every dismissal, whatever closed the dialog.
        changeEvent.dispatch(null)
    }

    val changeEvent = Signal<Any>()
}
