package app.dialogs

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.backstack.MainFragment
import app.config2.Analytics
import app.core.HostController
import app.datetime.PeriodicTimer
import app.i18n.Localization.translate
import app.settings2.GeneralOptions
import app.settings2.PromoState
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.activity.MainActivity
import yo.app.R

/**
 * Shows a rating dialog whose submit button appears only after the rating bar changes (at once
 * when the rating bar is hidden). A timer started in show() marks the rate promo as seen after
 * 2000 ms unless the dialog is cancelled first.
 */
class RateDialog(private val fragment: MainFragment): DialogInterface.OnClickListener {
  private var minRating = 4
  private val timer = PeriodicTimer(2000L)
  private val finishListener = FinishListener()
  private lateinit var dialog: AlertDialog

  init {
    timer.event.addListener(finishListener)
  }

  /**
   * Detaches the listener before stopping, so a tick that is still pending can no longer mark the
   * promo as seen.
   */
  fun stop() {
    timer.event.removeListener(finishListener)
    timer.stop()
  }

  fun setMinRating(min: Int) {
    minRating = min
  }

  @SuppressLint("InflateParams")
  fun show() {
    Analytics.logEvent("show_rate_five_star")
    // When this remote flag is false the rating bar is hidden, so a submit always sends a rating
    // of 0 and goes to the review or store.
    val canShowRate = HostController.getInstance().getRemoteConfig().getBoolean("five_star_trick")
    val builder: AlertDialog.Builder = AlertDialog.Builder(mainActivity)
    val top: View = LayoutInflater.from(mainActivity).inflate(R.layout.five_star_dialog_layout, null)
    val title = top.findViewById<TextView>(R.id.title)
    title.text = translate("Rate YoWindow")
    val ratingBar = top.findViewById<RatingBar>(R.id.ratingBar)
    if (canShowRate) {
      ratingBar.visibility = View.VISIBLE
    } else {
      ratingBar.visibility = View.GONE
    }
    val textThanks = top.findViewById<TextView>(R.id.text_thanks)
    textThanks.text = translate("Thank you!") + " :-)"
    val rateButton = top.findViewById<Button>(R.id.rate_button)
    rateButton.text = translate("Vote!")
    // With the rating bar shown it stays hidden until onRatingChanged runs, so a rating is chosen
    // before it can be submitted.
    rateButton.visibility = if (canShowRate) View.GONE else View.VISIBLE
    rateButton.setOnClickListener { v: View -> onSubmitClick(ratingBar, v) }
    ratingBar.onRatingBarChangeListener = RatingBar.OnRatingBarChangeListener { bar: RatingBar, rating: Float, fromUser: Boolean -> onRatingChanged(rateButton, bar, rating, fromUser) }
    builder.setView(top)
    builder.setOnCancelListener { di: DialogInterface -> onCancelDialog(di) }
    this.dialog = builder.create()
    dialog.show()
    timer.start()
  }

  override fun onClick(dialog: DialogInterface, which: Int) {
    this.dialog.dismiss()
  }

  private fun onCancelDialog(di: DialogInterface) {
    // Cancelling stops the timer, so the promo is marked seen only by the timer or by a submit.
    timer.stop()
  }

  private fun onSubmitClick(ratingBar: RatingBar, view: View?) {
    handleRating(ratingBar.rating)
    dialog.dismiss()
  }

  private fun handleRating(rating: Float) {
    // No rating or a high enough one leads to the store review, a low one goes to the fragment's rating controller
    if (rating == 0f || rating >= minRating) {
      GeneralOptions.markRateClicked()
      fragment.openReviewOrStore()
    } else {
      fragment.openProblemReport()
    }
    // This can run twice on submit, because onSubmitClick dismisses the dialog again after this
    // call.
    dialog.dismiss()
    PromoState.markRateSeen()
  }

  private fun onRatingChanged(button: Button, bar: RatingBar?, rating: Float, fromUser: Boolean) {
    button.visibility = View.VISIBLE
  }

  private val mainActivity: MainActivity
    get() {
      return fragment.mainActivity
    }

  class FinishListener: EventListener<Event> {
    override fun onEvent(e: Event) {
      PromoState.markRateSeen()
    }
  }
}
