/*
 * Invites the user to add a photo landscape, first with a dialog and then with a
 * LandscapeDiscoveryGuide balloon that shows gallery buttons. launch logs an event, overwrites the
 * offer launch count with -1 and shows the dialog. The image and Add open the balloon, while
 * cancelling the dialog counts as skipping. skipRemindMe carries the checkbox state into
 * onSkipped. If the box was ticked and no photo landscape has been made yet, onSkipped doubles the
 * offer delta and sets the next offer count. The balloon's finish event dismisses the guide if it
 * is still active.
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

import app.config2.Analytics;
import app.i18n.Localization;
import app.landscape.undo.ButtonGuideController;
import app.settings2.GeneralOptions;
import app.settings2.PromoState;

import app.config2.Log2;

import rs.lib.mp.event.EventListener;

import androidx.core.content.res.ResourcesCompat;

import yo.app.R;

public class PhotoLandscapeGuide extends GuideBase {
    private LandscapeDiscoveryGuide balloon;
    /**
     * Set from the checkbox by the image click, cancel and dismiss handlers. The checkbox starts
     * ticked, so remind-later is the default.
     */
    private boolean skipRemindMe = false;
    /**
     * Fires once when the balloon finishes. When galleryCompleted is true it goes through
     * onSkipped, which may already dismiss, so the isActive check prevents a second dismiss.
     */
    private EventListener<Guide> dialogListener = new EventListener<>() {
        public void onEvent(Guide e) {
            Log2.debug("cancelled=" + balloon.galleryCompleted);
            if (balloon.galleryCompleted) {
                onSkipped();
            }

            balloon = null;
            if (!isActive()) return;
            dismiss();
        }
    };

    public PhotoLandscapeGuide(GuideController controller) {
        super(controller);
    }

    /**
     * Unlike the image click, this handler does not read the checkbox. The dismiss listener
     * records the checkbox state right after.
     */
    private void onAddClick(Dialog dialog, View view) {
        showButtonDiscovery();
        dialog.dismiss();
    }

    private void onImageClick(CheckBox checkBox, Dialog dialog, View view) {
        skipRemindMe = checkBox.isChecked();
        showButtonDiscovery();
        dialog.dismiss();
    }

    /**
     * A back press or an outside touch cancels the dialog. The dismiss listener still fires
     * afterwards and records the checkbox again.
     */
    private void onCancelled(CheckBox checkBox, DialogInterface dialogInterface) {
        skipRemindMe = checkBox.isChecked();
        onSkipped();
    }

    /**
     * Every way of closing the dialog ends here, so skipRemindMe holds the final checkbox state
     * when the balloon later finishes.
     */
    private void onDismissed(CheckBox checkBox, DialogInterface dialogInterface) {
        skipRemindMe = checkBox.isChecked();
    }

    private void onSkipped() {
        Log2.debug("skipped, remindMe=" + skipRemindMe);
        if (GeneralOptions.isPhotoLandscapeMade()) return;
        // Example: with 10 sessions and a delta of 5, the stored delta becomes 10 and the next
        // offer count becomes 15. The next skip doubles the delta again.
        if (skipRemindMe) {
            long appLaunchCount = GeneralOptions.getActivitySessionCount();
            long delta = PromoState.getOfferLaunchDelta("photoLandscape");
            PromoState.setOfferLaunchDelta("photoLandscape", delta * 2);
            PromoState.setOfferLaunchCount("photoLandscape", appLaunchCount + delta);
        }
        if (!isActive()) return;
        dismiss();
    }

    private void showDialog() {
        LayoutInflater inflater = LayoutInflater.from(getMainActivity());
        View layout = inflater.inflate(R.layout.create_photo_landscape_dialog_layout, null);
        CheckBox checkBox = layout.findViewById(R.id.alert_checkbox);
        checkBox.setVisibility(View.VISIBLE);
        // Ticked by default, so closing the dialog without touching the box counts as "remind me
        // later".
        checkBox.setChecked(true);
        checkBox.setText(Localization.translate("Remind Me Later"));

        String summaryText = Localization.translate("Add your photo to YoWindow");
        TextView summary = layout.findViewById(R.id.summary);
        summary.setText(summaryText);

        AlertDialog.Builder builder = new AlertDialog.Builder(getModel().getActivity());
        builder.setView(layout)
                .setCancelable(true);
        Dialog dialog = builder.create();

        Button addButton = layout.findViewById(R.id.add_button);
        addButton.setText(Localization.translate("Add"));
        addButton.setOnClickListener(view -> onAddClick(dialog, view));

        ImageView imageView = layout.findViewById(R.id.image);
        imageView.setImageDrawable(ResourcesCompat.getDrawable(getMainActivity().getResources(), R.drawable.eiffel_tower_512, null));
        imageView.setOnClickListener(view -> onImageClick(checkBox, dialog, view));

        // Unlike the egg hunt dialog, an outside touch here cancels and goes through onCancelled.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(dialogInterface -> onCancelled(checkBox, dialogInterface));
        dialog.setOnDismissListener(dialogInterface -> onDismissed(checkBox, dialogInterface));

        dialog.show();
    }

    @Override
    protected void launch() {
        Analytics.logEvent("photo_landscape_guide_launch", null);
        // The count is overwritten before the dialog appears. onSkipped may later replace it with
        // a future launch count.
        PromoState.setOfferLaunchCount("photoLandscape", -1);
        showDialog();
    }

    public void showButtonDiscovery() {
        Analytics.logEvent("photo_landscape_button_discovery", null);
        LandscapeDiscoveryGuide guide = new LandscapeDiscoveryGuide(host);
        guide.instant = true;
        guide.title = Localization.translate("Add your photo to YoWindow");
        guide.showGalleryButtons = true;
        guide.type = ButtonGuideController.ACTION_HIDE;

        // The listener is added once per balloon, and balloon is set before start2 so the listener
        // can read it.
        guide.finishEvent.addOnce(dialogListener);
        balloon = guide;
        balloon.start2();
    }

}
