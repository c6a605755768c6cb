/*
 * Runs an in-app update through an AppUpdateControllerBase obtained from ServiceFactory.
 * startUpdateSession requests update info, checks that an update is available and that the
 * requested type is allowed, then startUpdateFlow launches the flow. observeInfoTask shows the
 * restart prompt for an update that is already downloaded, and resumes a flow that is already in
 * progress. updateType, pendingInfo and errorListener describe the current session: they are set
 * when a flow starts and cleared by onUpdateComplete or by failure status 5. statusListener reacts
 * to status events while a flow runs, and dispose unregisters it before releasing the manager.
 */
package app.backstack;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.config.AppRegistry;
import app.config.StoreType;
import app.config2.Analytics;
import app.core.HostController;
import app.core.ServiceFactory;
import app.i18n.Localization;
import app.config2.Log2;
import app.update.AppUpdateCheckBase;
import app.update.AppUpdateControllerBase;
import app.update.AppUpdateInfoBase;

import com.google.android.material.snackbar.Snackbar;

import rs.lib.mp.RsError;
import rs.lib.mp.event.EventListener;
import rs.lib.task2.Task2;
import rs.lib.task2.TaskEvent;

import yo.app.R;

public class AppUpdateController {
    private MainFragment home;
    /**
     * -1 means no flow is pending; startUpdateFlow stores the running type here.
     */
    private int updateType = -1;
    /**
     * Info for the running flow, kept so a cancelled immediate update can be started again.
     */
    private AppUpdateInfoBase pendingInfo;
    /**
     * Notified at most once per session and then set to null.
     */
    private UpdateErrorListener errorListener;

    private final AppUpdateControllerBase updateManager;

    public AppUpdateController(MainFragment home) {
        Log2.info("AppUpdateController()");
        this.home = home;
        updateManager = new ServiceFactory().createRemoteConfig();
    }

    /**
     * A failed info check is ignored here, unlike in startUpdateSession, because no listener is
     * waiting on this check.
     */
    private void onInfoTaskFinished(AppUpdateCheckBase infoTask, TaskEvent event) {
        if (!infoTask.isSuccess()) {
            return;
        }
        AppUpdateInfoBase info = infoTask.getInfo();
        // 11: the update has been downloaded
        if (info.installStatus() == 11) {
            showRestartSnackbar();
        }
        // 3: an update flow is already in progress, resume it as an immediate update
        if (info.updateAvailability() == 3) {
            startUpdateFlow(info, 1);
        }
    }

    public void dispose() {
        Log2.info("AppUpdateController.dispose()");
        this.home = null;
        // The listener is unregistered before release, so no status events reach a disposed
        // controller.
        updateManager.getStatusEvents().removeListener(statusListener);
        updateManager.release();
    }

    void observeInfoTask() {
        AppUpdateCheckBase infoTask = updateManager.requestInfo();
        infoTask.onFinishCallback = event -> onInfoTaskFinished(infoTask, event);
    }

    /**
     * Called with the result of the update flow. State is cleared first so a restarted flow can
     * set it again. errorListener.onError runs on every result, including RESULT_OK, when a
     * listener is set.
     */
    void onUpdateComplete(int resultCode) {
        Log2.info("AppUpdateController.onUpdateComplete()");
        // The activity is read before state is cleared because the toasts below need it.
        FragmentActivity activity = home.getActivity();
        updateManager.clearUpdateState();
        // Local copies keep the previous type and info after the fields are reset, so a cancelled
        // immediate flow can be restarted with them.
        int updateType = this.updateType;
        AppUpdateInfoBase info = pendingInfo;
        this.updateType = -1;
        this.pendingInfo = null;
        if (errorListener != null) {
            errorListener.onError(new RsError("error", Localization.translate("Error")));
        }
        errorListener = null;
        if (resultCode == Activity.RESULT_OK) {
            Log2.info("ok");
            Toast.makeText(activity, "App update complete ok", Toast.LENGTH_LONG).show();
            Analytics.trackEvent("app_update_success", null);
            return;
        }
        // 1 is logged as the in-app update failure result.
        if (resultCode == 1) {
            Log2.info("ActivityResult.RESULT_IN_APP_UPDATE_FAILED");
            Analytics.trackEvent("app_update_failed", null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Log2.info("Activity.RESULT_CANCELED");
            Analytics.trackEvent("app_update_cancelled", null);
            // Only type 1 is restarted; a cancelled update of another type is only reported.
            if (updateType == 1) {
                // an immediate update is started again
                startUpdateFlow(info, updateType);
            }
        } else {
            Log2.info("Unexpected resultCode=" + resultCode);
        }
        // Every result other than RESULT_OK reaches this toast, cancellation included.
        Toast.makeText(activity, "App update error, resultCode=" + resultCode, Toast.LENGTH_LONG).show();
    }

    /**
     * Requests update info and starts the update flow when an update of the given type is available
     * and allowed; otherwise reports an error to the listener.
     *
     * @param updateType          the requested update type.
     * @param updateErrorListener receives an error when no update flow can be started.
     */
    public void startUpdateSession(int updateType, UpdateErrorListener updateErrorListener) {
        Log2.info("AppUpdateController.startUpdateSession(), updateType=" + updateType);
        errorListener = updateErrorListener;
        // Builds for the Huawei store skip the API-level requirement; other stores throw below API
        // 21.
        if (AppRegistry.store != StoreType.HUAWEI && Build.VERSION.SDK_INT < 21) {
            throw new IllegalStateException("App update is only available starting from API 21");
        }

        AppUpdateCheckBase infoTask = updateManager.requestInfo();
        AppUpdateCheckBase check = infoTask;
        infoTask.onFinishCallback = new Task2.FinishCallback() {
            @Override
            public void onFinish(TaskEvent e) {
                // A failed check is reported to errorListener.
                if (!check.isSuccess()) {
                    // Each failure path notifies the listener and then clears it, so one session
                    // reports at most one error.
                    errorListener.onError(new RsError("error", Localization.translate("Error")));
                    errorListener = null;
                    return;
                }

                AppUpdateInfoBase info = check.getInfo();
                int updateAvailability = info.updateAvailability();
                // 2: an update is available
                if (updateAvailability != 2) {
                    Log2.info("AppUpdateController.onInfoTaskSuccess(), App update is not available, availability=" + updateAvailability);
                    errorListener.onError(new RsError("error", Localization.translate("Error")));
                    errorListener = null;
                    return;
                }

                // The type is checked only after availability, so an unavailable update is logged
                // under the availability reason.
                if (!info.isUpdateTypeAllowed(updateType)) {
                    Log2.warn("Update type is not allowed, updateType=" + updateType);
                    errorListener.onError(new RsError("error", Localization.translate("Error")));
                    errorListener = null;
                    return;
                }
                startUpdateFlow(info, updateType);
            }
        };
        infoTask.start();
    }

    private void onRestartClicked(View view) {
        updateManager.completeUpdate();
    }

    private void showRestartSnackbar() {
        // The snackbar stays up until its Restart action or a dismissal; a NullPointerException
        // while setting it up is logged instead of propagating.
        Snackbar snackbar = Snackbar.make(home.getActivity().findViewById(R.id.coordinatorLayout), Localization.translate("YoWindow update has just been downloaded."), Snackbar.LENGTH_INDEFINITE);
        try {
            snackbar.setAction(Localization.translate("Restart").toUpperCase(), view -> onRestartClicked(view));
            snackbar.show();
        } catch (NullPointerException e) {
            Log2.logError(e);
        }
    }

    /**
     * Every call adds statusListener after removing any earlier registration, and it is removed on
     * status 20 or dispose. 18 is the request code passed with the flow.
     */
    private void startUpdateFlow(AppUpdateInfoBase info, int updateType) {
        Log2.info("AppUpdateController.startUpdateFlow(), updateType=" + updateType);
        Analytics.trackEvent("app_update_start_flow", null);
        this.updateType = updateType;
        pendingInfo = info;
        FragmentActivity activity = home.getActivity();
        updateManager.getStatusEvents().removeListener(statusListener);
        updateManager.getStatusEvents().addListener(statusListener);
        Log2.info("Before startUpdateFlowForResult()");
        updateManager.startUpdateFlowForResult(info, updateType, activity, 18);
    }

    public interface UpdateErrorListener {
        void onError(RsError error);
    }

    /**
     * Status checks are independent of each other. Status 5 clears the session state without
     * calling clearUpdateState, 11 prompts a restart, and 20 unregisters the listener.
     */
    private EventListener<Integer> statusListener = new EventListener<Integer>() {
        @Override
        public void onEvent(Integer status) {
            // 5: the update failed
            if (status == 5) {
                if (errorListener != null) {
                    errorListener.onError(new RsError("error", Localization.translate("Error")));
                }
                errorListener = null;
                updateType = -1;
                pendingInfo = null;
            }
            // 11: the update has been downloaded
            if (status == 11) {
                showRestartSnackbar();
            }
            if (status == 20) {
                updateManager.getStatusEvents().removeListener(statusListener);
            }
        }
    };

    private static void onDialogUpdateClick(MainFragment home, View view) {
        home.openAppStore();
    }

    /**
     * Shows a non-cancelable dialog that sends the user to the app store.
     */
    public static void showUpdateDialog(MainFragment home) {
        String title = Localization.translate("Download new version!");
        String message =  Localization.translate("You need to update YoWindow");

        AlertDialog.Builder builder = new AlertDialog.Builder(home.getActivity());
        builder
                .setMessage(message)
                .setCancelable(true)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(title)
                .setPositiveButton(Localization.translate("Update"), null);
        // This overrides the earlier setCancelable(true), so the dialog cannot be dismissed with
        // back.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
        // The click listener is set after show(), because the button exists only then. Replacing
        // the listener this way keeps the dialog open after Update is tapped.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> onDialogUpdateClick(home, view));
    }
}
