/*
 * Announces newly added landscapes. It either goes straight to landscape discovery or, when
 * showDialog is set, opens a dialog that hosts a landscape list fragment. Once the dialog is
 * shown, onDialogShown takes NewLandscapeViewModel from the fragment in fragment_container and
 * listens to its selection and categories. Picking an item, pressing Try or cancelling all lead to
 * startLandscapeDiscovery, which moves the selection to home if needed and starts a
 * LandscapeDiscoveryGuide that marks the home's landscapes notified when it finishes. Dismissal
 * removes the fragment and listeners, and onDismiss tells the view model whether the guide was
 * completed.
 */
package app.guide;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import app.config2.Analytics;
import app.config2.DebugFlags;
import app.config2.ErrorReporter;
import app.config2.Task2;

import app.core.HostController;

import app.config2.Log2;

import java.util.List;

import rs.lib.mp.event.EventListener;

import util.collect.CollectionUtils;

import app.actionmode.CategoryViewItem;
import app.actionmode.LandscapeViewItem;
import app.i18n.Localization;
import app.main.AppBase;

import app.device2.Assertions;

import yo.app.R;
import yo.lib.model.LocationLandscapeUtil;

public class NewLandscapesGuide extends TimedGuide {
    public boolean showDialog = false;
    /**
     * Only silences the empty-list assertion in itemsListener; an empty list still closes the
     * dialog.
     */
    public boolean quiet;
    private Dialog dialog;
    /**
     * Passed to the discovery guide as scrollToMiddle. Defaulting through Try or cancel sets it to
     * true, and picking an item sets it only when that item's category id is "newww".
     */
    private boolean hasSelection;
    private String selectedId;
    /**
     * Starts disabled and is enabled once categories are known, either by onDialogShown or by
     * itemsListener.
     */
    private Button okButton;
    private NewLandscapeViewModel viewModel;


    public NewLandscapesGuide(GuideController guideController) {
        super(guideController);
    }

    private void onTryClicked(Dialog dialog, View view) {
        selectDefaultLandscape();
        dialog.dismiss();
    }


    private void onDialogDismissed(FragmentManager manager, DialogInterface dialog) {
        Log2.info("NewLandscapesGuide", "dialog.onDismiss(), isCancelled=%b", this.completed);
        // Nothing is done once the guide is completed. Otherwise the list fragment is removed, the
        // view model listeners are dropped and the guide is dismissed.
        if (this.completed) {
            return;
        }

        Fragment fragment = manager.findFragmentById(R.id.fragment_container);
        if (fragment != null) {
            manager.beginTransaction().remove(fragment).commit();
        }

        this.viewModel.getSelectedLandscape().removeListener(this.itemSelectedListener);
        this.viewModel.getCategories().removeListener(this.itemsListener);
        this.dialog = null;
        dismiss();
    }

    /**
     * Back or an outside tap also selects the default landscape, so cancelling still leads to
     * discovery. The dismiss listener runs after this.
     */
    private void onDialogCancelled(DialogInterface dialog) {
        if (this.completed) {
            return;
        }
        selectDefaultLandscape();
    }

    private void onDialogShown(Dialog dialog, DialogInterface _dialog) {
        Log2.log("NewLandscapesGuide, dialog.onShow()");
        if (host.getHost().isDestroyed()) {
            ErrorReporter.report(new IllegalStateException("dialog.onShow() called after parent Activity destroyed"));
            return;
        }

        // The view model is read only after show, from the fragment the dialog layout places in
        // fragment_container, so both listeners attach to the list that is on screen.
        this.viewModel = ViewModelProviders.of(this.host.getHost().getFragmentManager().findFragmentById(R.id.fragment_container)).get(NewLandscapeViewModel.class);
        this.viewModel.getSelectedLandscape().addListener(this.itemSelectedListener);
        this.viewModel.getCategories().addListener(this.itemsListener);

        List<CategoryViewItem> items = this.viewModel.getCategories().getValue();
        // If categories are already loaded the OK button is enabled, and an empty list closes the
        // dialog at once.
        if (items != null) {
            this.okButton.setEnabled(true);
            if (items.isEmpty()) {
                dialog.dismiss();
            }
        }
    }

    private void selectDefaultLandscape() {
        this.selectedId = this.viewModel.getDefaultLandscapeId();
        this.hasSelection = true;
        startLandscapeDiscovery();
    }

    private void openWelcomePhotoLandscapeCollectionsDialog() {
        Log2.log("NewLandscapesGuide.openWelcomePhotoLandscapeCollectionsDialog()");
        Analytics.logEvent("new_landscapes_open_intern_notif", null);

        String title = Localization.translate("New landscapes added");
        LayoutInflater inflater = LayoutInflater.from(host.getHost().getActivity());
        View view = inflater.inflate(R.layout.new_landscapes_dialog_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(host.getHost().getActivity());
        builder.setView(view).setTitle(title).setCancelable(true);
        Dialog dialog = builder.create();
        this.okButton = view.findViewById(R.id.ok_button);
        this.okButton.setEnabled(false);
        this.okButton.setText(Localization.translate("Try"));
        this.okButton.setOnClickListener((_view) -> onTryClicked(dialog, _view));

        FragmentManager manager = host.getHost().getFragmentManager();
        // Without a fragment manager the dialog is never shown. Strict mode throws; otherwise the
        // method returns without dismissing the guide.
        if (manager == null) {
            if (DebugFlags.isStrictMode) {
                throw new IllegalStateException("FragmentManager null in NewLandscapesGuide");
            }
            Log2.warn("FragmentManager null in NewLandscapesGuide");
            return;
        }

        // All three listeners are set before show, so onDialogShown is sure to run for this
        // dialog.
        dialog.setOnDismissListener((_dialog) -> onDialogDismissed(manager, _dialog));
        dialog.setOnCancelListener((_dialog) -> onDialogCancelled(_dialog));
        dialog.setOnShowListener((_dialog) -> onDialogShown(dialog, _dialog));
        this.dialog = dialog;
        this.dialog.show();
    }

    private void startLandscapeDiscovery() {
        AppBase controller = host.getHost().getRootController();
        // Home is selected on the controller's thread only when it is not already selected, and
        // the task does nothing if the host is no longer ready by then.
        if (!"#home".equals(HostController.getInstance().getModel().getLocationManager().getSelectedId())) {
            controller.getThreadController().postTask(new Task2() {
                @Override
                public void run() {
                    if (!NewLandscapesGuide.this.isHostReady()) {
                        return;
                    }
                    controller.selectLocation("#home", true);
                }
            });
        }

        LandscapeDiscoveryGuide guide = new LandscapeDiscoveryGuide(host);
        guide.title = Localization.translate("New landscapes added");
        guide.landscapeId = this.selectedId;
        guide.scrollToMiddle = this.hasSelection;
        // Runs once, on the discovery guide's first finish, and marks every landscape of the fixed
        // home as notified.
        guide.finishEvent.addOnce(new EventListener<Object>() {
            @Override
            public void onEvent(Object o) {
                LocationLandscapeUtil.markAllLandscapesNotified(HostController.getInstance().getModel().getLocationManager().getFixedHomeId());
            }
        });
        // instant makes the discovery guide launch inside start2 instead of waiting for a timer
        // tick.
        guide.instant = true;
        guide.start2();
    }

    @Override
    protected void launch() {
        Log2.log("NewLandscapesGuide.launch(), this.instant=" + this.instant);
        Log2.log("log...\n" + this.log);
        if (!this.showDialog) {
            startLandscapeDiscovery();
            return;
        }
        openWelcomePhotoLandscapeCollectionsDialog();
    }

    @Override
    protected void onDismiss() {
        super.onDismiss();

        Log2.log("NewLandscapesGuide.doFinish(), myDialog=" + this.dialog);
        if (this.dialog != null) {
            // The show listener is cleared before cancel so a late onShow cannot attach listeners
            // again. cancel also triggers onDialogCancelled and onDialogDismissed, which return
            // early when the guide is completed.
            this.dialog.setOnShowListener(null);
            this.dialog.cancel();
        }

        if (this.viewModel != null) {
            this.viewModel.onGuideFinish(this.isCompleted());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log2.log("NewLandscapesGuide.doStart()");

    }

    /**
     * Closes the dialog, keeps the picked landscape id, and finds the picked item's category in
     * the current list to decide hasSelection before starting discovery.
     */
    private EventListener<LandscapeViewItem> itemSelectedListener = new EventListener<LandscapeViewItem>() {
        @Override
        public void onEvent(LandscapeViewItem landscapeViewItem) {
            dialog.dismiss();
            selectedId = landscapeViewItem.getLandscapeId();
            String id = landscapeViewItem.getCategory();
            CategoryViewItem item = CollectionUtils.find(viewModel.getCategories().getValue(), new CollectionUtils.Predicate<CategoryViewItem>() {
                @Override
                protected boolean matches() {
                    return ((CategoryViewItem)value).id.equals(id);
                }
            });
            hasSelection = item.id.equals("newww");
            startLandscapeDiscovery();
        }

    };

    /**
     * An empty category list closes the dialog. Any other list shows and enables the OK button.
     */
    private EventListener<List<CategoryViewItem>> itemsListener = new EventListener<List<CategoryViewItem>>() {
        @Override
        public void onEvent(List<CategoryViewItem> items) {
            if (!quiet) {
                Assertions.checkFalse(items.isEmpty(), "No new items found");
            }
            if (items.isEmpty()) {
                dialog.dismiss();
                return;
            }
            okButton.setVisibility(View.VISIBLE);
            okButton.setEnabled(true);
        }
    };
}
