/*
 * Shows a one-off welcome dialog for the egg hunt and ends the guide when that dialog closes.
 * launch passes showDialog a callback that dismisses the guide. Before it builds any view,
 * showDialog logs an analytics event, marks the egg model as notified and saves it, so the flag is
 * stored even if the dialog never appears. The Start button and the image both just close the
 * dialog. The dismiss listener then runs the callback, which is how the guide finishes.
 */
package app.guide;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.config2.Analytics;
import app.egg.EggModel;
import app.i18n.Localization;
import app.main.AppBase;
import app.settings2.EggHuntStorage;

import java.util.HashMap;

import androidx.core.content.res.ResourcesCompat;

import yo.app.R;

public class EasterEggHuntGuide extends GuideBase {

    public EasterEggHuntGuide(GuideController guideController) {
        super(guideController);
    }

    private void onDismissed() {
        dismiss();
    }

    @Override // GuideBase
    protected void launch() {
        showDialog(() -> onDismissed());
    }

    /**
     * The runnable may be null. onDialogDismissed then skips it, and closing the dialog leaves the
     * guide running.
     */
    public void showDialog(Runnable runnable) {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "welcome");
        Analytics.logEvent("eggHunt", params);

        AppBase main = host.getFragment().getApp();
        EggModel eggModel = main.getGlHost().hud.getLandscapeContext().light;
        // The flag is set and saved before the dialog shows, so it does not depend on how the user
        // closes the dialog.
        eggModel.setNotified(true);
        EggHuntStorage.saveEggHunt(eggModel);

        String title = Localization.translate("Easter egg hunt");
        // The literal "15" fills the {0} placeholder of the translated template.
        String summary = Localization.format("Try to find {0} eggs we have hidden in YoWindow", "15");

        LayoutInflater inflater = LayoutInflater.from(host.getFragment().getActivity());
        View view = inflater.inflate(R.layout.new_feature_dialog_layout, null);

        TextView titleView = view.findViewById(R.id.title);
        titleView.setText(title);

        TextView summaryView = view.findViewById(R.id.summary);
        summaryView.setText(summary);

        TextView captionView = view.findViewById(R.id.caption_text);
        // This dialog does not use the layout's caption. GONE removes it from the layout, so it
        // leaves no empty gap.
        captionView.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(main.getActivity());
        builder.setView(view)
                .setCancelable(true);
        Dialog dialog = builder.create();

        Button okButton = view.findViewById(R.id.ok_button);
        okButton.setText(Localization.translate("Start"));
        okButton.setOnClickListener(view1 -> onStartClick(dialog, view1));

        ImageView imageView = view.findViewById(R.id.image);
        imageView.setImageDrawable(ResourcesCompat.getDrawable(host.getFragment().getResources(), R.drawable.egg_hunt_512, null));
        imageView.setOnClickListener(view1 -> onImageClick(dialog, view1));

        // A touch outside does not close the dialog, but setCancelable(true) still lets the back
        // key cancel it. A cancel also dismisses, so it reaches the same dismiss listener.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(dialogInterface -> onDialogDismissed(runnable, dialogInterface));

        dialog.show();
    }

    private static void onStartClick(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private static void onImageClick(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Runs on every dismissal, whether from Start, the image or the back key. This is the only
     * point where the guide's callback is invoked.
     */
    private static void onDialogDismissed(Runnable watch, DialogInterface dialogInterface) {
        if (watch == null) return;
        watch.run();
    }
}
