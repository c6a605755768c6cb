/*
 * Offers the full version at a sale discount. If the trial state is free, the store opens
 * directly; otherwise a dialog shows the discount, a feature list, a per-language image loaded
 * from a URL, and a "Remind Me Later" checkbox. The buy button and the image open the store and
 * dismiss the dialog. Cancelling records the checkbox and, if it is checked, pushes the next offer
 * further out before completing the guide. Every dismissal notifies the fragment.
 */
package app.guide;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.squareup.picasso.Picasso;

import app.billing.Billing;

import app.core.HostController;

import app.config2.Log2;

import app.device2.MemoryFormatter;

import app.i18n.Localization;

import app.settings2.GeneralOptions;
import app.settings2.PromoState;

import app.upsell.StoreLauncher;

import yo.app.R;

public class SaleGuide extends TimedGuide {
  private boolean remindLater = false;

  public SaleGuide(GuideController host) {
    super(host);
  }

  private void showGuide2() {
    if (Billing.instance.getTrialState().isFree()) {
      StoreLauncher.openStore(this.guideController.getFragment().getContext(), true);
      return;
    }
    showSaleDialog();
  }

  private void dismissSale() {
    StoreLauncher.openStore(this.guideController.getFragment().getActivity(), false);
  }

  @Override
  protected void launch() { showGuide2(); }

  private void showSaleDialog() {
		androidx.appcompat.app.AlertDialog.Builder builder;
    PromoState.getOfferLaunchCount("sale");

    // The sale's launch count is set to -1 while the dialog shows; onDialogDismissed2 overwrites
    // it when a reminder is requested.
    PromoState.setOfferLaunchCount("sale", -1);
    LayoutInflater inflater = LayoutInflater.from(this.getContext());
    View view = inflater.inflate(R.layout.sale_dialog_layout, null);
    long discount = HostController.getInstance().getSettingsStore().getDiscountPercent();
    ((TextView)view.findViewById(R.id.name)).setText("Skyview" + " - " + Localization.translate("Full Version"));
    ((TextView)view.findViewById(R.id.sale)).setText(Localization.format("Sale! {0}% off", "" + discount));
    TextView body = (TextView)view.findViewById(R.id.summary);
    String titleText = Localization.translate("No ads, no limitations, all landscapes available") + "\n- " + Localization.translate("Forecast in notification area");
    // When the forecast string has a translation, the three-line dash list replaces the two-line
    // summary.
    boolean isTranslated = Localization.lookupTranslation("Forecast in notification area") != null;
    if (isTranslated) {
      titleText = "- " + Localization.translate( "No advertising") + "\n" + "- " + Localization.translate( "All landscapes available") + "\n" + "- " + Localization.translate( "Forecast in notification area");
    }
    body.setText(titleText);

    CheckBox checkBox = (CheckBox)view.findViewById(R.id.alert_checkbox);
    checkBox.setVisibility(View.VISIBLE);
    // Starts checked, so a plain cancel schedules a reminder by default.
    checkBox.setChecked(true);
    checkBox.setText(Localization.translate("Remind Me Later"));

    builder = new AlertDialog.Builder(this.getModel().getActivity());
    builder.setView(view).setCancelable(true);
    AlertDialog dialog = builder.create();
    Button addButton = (Button)view.findViewById(R.id.add_button);
    addButton.setText(Localization.translate("Get Full Version"));
    addButton.setOnClickListener((v) -> onBuyClicked(dialog, v));
    ImageView imageView = (ImageView)view.findViewById(R.id.image);
    imageView.setOnClickListener((v) -> onImageClicked(checkBox, dialog, v));
    // The discount is part of the path; for example, 30 and German give ".../sale30/de.png".
    String imageRootUrl = "http://skyview.example/img/forever/sale" + discount;
    String lang = Localization.toLanguageCode(Localization.getLanguage());
    // Ukrainian users get the Russian image.
    if ("uk".equals(lang)) lang = "ru";
    String[] supportedLanguages = "en,ru,cs,de,es,fr,it,ja,kr,pl,pt,tr".split(",");
    // Any language outside the list falls back to "en".
    if (!MemoryFormatter.instance.contains(supportedLanguages, lang)) lang = "en";
    String imageUrl = imageRootUrl + "/" + lang + ".png";
    // fit scales the image to the view; the placeholder shows until the image loads.
    Picasso.get().load(imageUrl).fit().placeholder(R.drawable.ic_yowindow).into(imageView);
    dialog.setCanceledOnTouchOutside(true);
    // Back or an outside touch cancels the dialog. In Android a cancel also dismisses it, so both
    // listeners run in that case.
    dialog.setOnCancelListener((d) -> onDialogCancelled(checkBox, d));
    dialog.setOnDismissListener((d) -> onDialogDismissed(checkBox, d));
	  this.guideController.getFragment().onSaleShown();
    dialog.show();
  }

  /**
   * Only the cancel path calls complete(); buying only opens the store and dismisses.
   */
  private void onBuyClicked(Dialog dialog, View v) {
    dismissSale();
    dialog.dismiss();
  }

  private void onImageClicked(CheckBox skipReminder, Dialog dialog, View v) {
    // Records the checkbox, but dismissing from here does not reach onDialogDismissed2.
    remindLater = skipReminder.isChecked();
	  dismissSale();
    dialog.dismiss();
  }

  private void onDialogCancelled(CheckBox skipReminder, DialogInterface dialog) {
    remindLater = skipReminder.isChecked();
    onDialogDismissed2();
  }

  private void onDialogDismissed(CheckBox skipReminder, DialogInterface dialog) {
    remindLater = skipReminder.isChecked();
	  this.guideController.getFragment().onSaleDismissed();
  }

  /**
   * Doubles the reminder gap on each request: with 10 sessions and a delta of 5, the next launch
   * count is 15 and the delta becomes 10.
   */
  private void onDialogDismissed2() {
    Log2.info("skipped, remindMe=" + remindLater);
    if (remindLater) {
      long count = GeneralOptions.getActivitySessionCount();
      long previousDelta = PromoState.getOfferLaunchDelta("sale");
      long newDelta = previousDelta * 2;
      PromoState.setOfferLaunchDelta("sale", newDelta);
      PromoState.setOfferLaunchCount("sale", count + previousDelta);
    }
    this.complete();
  }
}
