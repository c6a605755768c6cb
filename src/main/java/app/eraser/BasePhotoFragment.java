/*
 * Base fragment for photo-editing screens hosted by a ValdeRoActivity, all sharing one
 * EraserViewModel scoped to that activity. When its view is created it either asks the activity's
 * data holder to load photo data, showing progress until onRequestFinished, or posts a check that
 * hands data already present to onPhotoDataLoaded. Saving a landscape goes through storage access:
 * with access the view model saves at once; otherwise a StoragePermissionWizard runs and, on OK,
 * an optional storage migration runs before the save. The view model reports saving state, error
 * messages, save results and save failures through listeners attached in onCreate, reattached when
 * the fragment is shown again and detached in onDestroy. Transient hints fade in over a parent
 * view, and a timestamp decides whether a delayed hide still applies.
 */
package app.eraser;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.lifecycle.MutableLiveData;

import activityresult.PermissionResultController;

import app.stations.StationFactory;

import data.ValdeRoDataHolder;

import app.device2.Assertions;

import eraser.EraserViewModel;

import app.storage.AppGlobals;

import app.i18n.Localization;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import app.landscape6.LandscapeMigrationController;

import media.cache.LiveQueue;

import valdero.log.ValdeRoLogger;

import navigation.NavigateUpListener;

import permissions.StoragePermissionWizard;

import app.photo.PhotoData;

import app.request.MessageInfo;
import app.request.MessageOptions;

import rs.lib.mp.event.EventListener;

import app.migration.StorageWizard;

import systemui.ImmersiveMode;

import yo.app.R;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.valdero.activity.ValdeRoActivity;
import yo.valdero.ui.view.ProgressView;
import yo.valdero.ui.view.TransientNotification;

/**
 * Subclasses supply getTitle and shouldCacheResults; the base onPhotoDataLoaded and
 * onLandscapeApplied only hide progress, so an override that skips the super call leaves the
 * progress indicator showing.
 */
public abstract class BasePhotoFragment extends Fragment {
	/**
	 * Tag given by the subclass and used for every log line of this fragment.
	 */
	protected final String logTag;

	/**
	 * Returns the activity-scoped view model set in onCreate; it is null before onCreate runs.
	 */
	protected EraserViewModel getViewModel() {
		return this.photoController;
	}

	/**
	 * Delayed hide for one hint, remembering the toastShownTime the hint had when it was
	 * scheduled.
	 */
	private class HideToastTask implements Runnable {
		private long scheduledTime;

		private HideToastTask(long scheduledTime) {
			this.scheduledTime = scheduledTime;
		}

		@Override
		public void run() {
			// Hides only if no newer hint replaced this one and hideToast has not zeroed the time.
			// Example: hint A at t=1000 with a 3000 ms timeout, then hint B at t=2000; at t=4000
			// A's task sees 2000 != 1000 and does nothing.
			if (BasePhotoFragment.this.toastShownTime != this.scheduledTime) {
			} else if (BasePhotoFragment.this.toastView != null) {
				BasePhotoFragment.this.hideToast();
			}
		}
	}

	/**
	 * Gets true when the permission is already held or was just granted, and also at once below
	 * API 23.
	 */
	public interface PermissionCallback {
		public void onResult(boolean granted);
	}

	/**
	 * The one outstanding runtime permission request; a second requestPermission call replaces the
	 * first one's callback.
	 */
	private class PermissionRequest {
		private int requestCode;
		private final String permission;

		private PermissionCallback callback;

		public PermissionRequest(int requestCode, PermissionCallback callback, String permission) {
			this.callback = callback;
			this.requestCode = requestCode;
			this.permission = permission;
		}
	}

	/**
	 * Passed to loadPhotoData as its cache flag.
	 */
	public abstract boolean shouldCacheResults();

	/**
	 * Set when a save reports an update; nothing in this class resets it.
	 */
	private boolean landscapeUpdated;

	private View toastView;

	/**
	 * Milliseconds at which the current hint was shown, or 0 after hideToast.
	 */
	private long toastShownTime;

	/**
	 * Callbacks are kept in fields so onDestroy can compare them by identity with what the view
	 * model holds; a fresh lambda would never match.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private final Function0<Unit> onSaveRequest = () -> saveLandscapeRequested();
	private final Function1<MessageInfo, Unit> onInfoMessage = (m) -> onLandscapeMessage(m);
	private final Function1<Boolean, Unit> onLandscapeChanged = (updated) -> onLandscapeUpdated(updated);
	/**
	 * True when the state bundle carries extra_restored, which onSaveInstanceState always writes,
	 * so any recreation from saved state counts.
	 */
	private boolean restored;
	private boolean saveResultSubscribed;
	private boolean pendingSave;
	/**
	 * Read from fragment arguments in onCreate; both default to false.
	 */
	private boolean saveOnExit;
	private LandscapeMigrationController migrator;
	private MutableLiveData<MessageOptions> landscapeLiveData;
	/**
	 * The dialog is used only when the activity supplies no progress view.
	 */
	private ProgressDialog progressDialog;
	private ProgressView progressView;
	private boolean finishOnExit;
	private Handler handler;
	private EraserViewModel photoController;
	private PermissionRequest pendingPermission;
	/**
	 * Shared with the storage wizard so that results routed through onActivityResult reach it.
	 */
	private PermissionResultController activityResults;
	private final StoragePermissionWizard landscapeSaver;

	/**
	 * The wizard is built here, before any lifecycle call, so it can register with the result
	 * controller early.
	 */
	public BasePhotoFragment(String tag) {
		this.logTag = tag;
		this.activityResults = new PermissionResultController(11);
		this.landscapeSaver = new StoragePermissionWizard(this, this.activityResults);
	}

	/**
	 * Blocking notice with no cancel; the OK handler does nothing beyond the dialog closing
	 * itself.
	 */
	public static void showMemoryWarning(Activity parent) {
		androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(parent);
		String text = Localization.translate("Not enough memory.") + "\n" + Localization.translate("Editing is not available.");
		dialogBuilder.setMessage(text);

		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton("OK", (dialog, which) -> onDialogDismissed(dialog, which));
		dialogBuilder.show();
	}

	private static void onDialogDismissed(DialogInterface dialog, int which) {
	}

	/**
	 * Only a true update records the flag, both in the host's params and in this fragment, then
	 * hides progress through onLandscapeApplied. The null return satisfies the Kotlin Unit
	 * callback type.
	 */
	private Unit onLandscapeUpdated(Boolean updated) {
		if (!updated) return null;

		getParamsHolder().putParam("param_landscape_updated", true);
		setLandscapeUpdated(true);
		onLandscapeApplied();
		return null;
	}

	/**
	 * The progress indicator follows the view model's saving state: shown while saving, hidden
	 * otherwise.
	 */
	private void onSavingStateChanged(Boolean saving) {
		if (saving) {
			showProgress();
		} else {
			hideProgress();
		}
	}

	private void onPhotoDataPosted() {
		requestPhotoDataIfReady();
	}

	private Unit onLandscapeMessage(MessageInfo message) {
		showToast(message);
		return null;
	}

	/**
	 * After a migration, looks up the current landscape id among the migrator's results. If the
	 * landscape was moved, its document Uri now points to the new location so the save writes
	 * there. An id missing from the results leaves the Uri unchanged.
	 */
	private void updatePhotoDataUri() {
		PhotoData photoData = getPhotoData();
		Map<String, StorageWizard.MigrationResult> items = this.migrator.getItems();
		String landscapeId = photoData.landscapeInfo.getId();
		if (!items.containsKey(landscapeId)) return;

		StorageWizard.MigrationResult item = items.get(landscapeId);
		Uri location = item.target.getUri();

		ValdeRoLogger.logInfo(this.logTag, "updatePhotoDataUriAfterMigration: setting document path to %s", location.toString());
		photoData.setDocumentUri(location);
	}

	private void onRequestFinished(PhotoData photoData) {
		ValdeRoLogger.logInfo(this.logTag, "onRequestFinished");
		onPhotoDataLoaded(photoData);
	}

	/**
	 * Any wizard result other than OK ends the flow without saving.
	 */
	private void onSaveResult(boolean save, StoragePermissionWizard.WizardResult wizardResult) {
		boolean ok = wizardResult == StoragePermissionWizard.WizardResult.OK;
		checkMigrationAndSave(ok, save);
	}

	/**
	 * A denial opens a dialog whose Retry asks again, so this repeats until the permission is
	 * granted or the user cancels.
	 */
	private void onPermissionResult(boolean save, boolean granted) {
		boolean ok = granted;
		if (!ok) {
			showStoragePermissionDialog(save);
		} else {
			finishSave(save);
		}
	}

	/**
	 * Progress follows the cancelable flag of each message the migrator posts to the queue.
	 */
	private void onLoadingStateChanged(MessageOptions message) {
		if (message.getCancelable()) {
			showProgress();
		} else {
			hideProgress();
		}
	}

	/**
	 * The migration result itself is ignored; the Uri is updated before saving so the save targets
	 * the migrated document.
	 */
	private void onMigrationFinished(boolean save, Object result) {
		updatePhotoDataUri();
		finishSave(save);
	}

	private void onRetryClicked(boolean save, DialogInterface dialog, int which) {
		requestStoragePermission(save);
	}

	@SuppressWarnings("FieldCanBeLocal")
	private EventListener<Boolean> onLoadingState = (updated) -> onSavingStateChanged(updated);

	/**
	 * subscribeOnce limits the listener to this migration. Subscribing before migrateToStorage
	 * means the event cannot fire before the listener exists.
	 */
	private void checkMigrationAndSave(boolean permissionReceived, boolean save) {
		if (!permissionReceived) return;

		if (StorageWizard.isMigrationRequired(getActivity())) {
			this.migrator.migrationEvent.subscribeOnce((Object it) -> onMigrationFinished(save, it));
			this.migrator.migrateToStorage();
		} else {
			finishSave(save);
		}
	}

	/**
	 * With storage access the view model saves at once; otherwise the wizard decides, and its
	 * result arrives in onSaveResult.
	 */
	private void saveLandscape(boolean save) {
		if (AppGlobals.landscapeStorage.hasAccess()) {
			finishSave(save);
			return;
		}

		// A single result handler is subscribed; later calls only update the save flag it reads.
		this.pendingSave = save;
		if (!this.saveResultSubscribed) {
			this.saveResultSubscribed = true;
			this.landscapeSaver.resultSignal.subscribe((StoragePermissionWizard.WizardResult it) -> onSaveResult(this.pendingSave, it));
		}
		this.landscapeSaver.start(StoragePermissionWizard.WizardMode.SAVE_LANDSCAPE);
	}

	/**
	 * Save-failed action from the view model: runs the whole save flow again with save set to
	 * true.
	 */
	private Unit saveLandscapeRequested() {
		saveLandscape(true);
		return null;
	}

	/**
	 * Every successful path ends here; the view model does the save and reports through the
	 * listeners set in attachListeners.
	 */
	private void finishSave(boolean exit) {
		this.photoController.saveLandscape();
	}

	/**
	 * StationFactory maps the message's long-duration flag to a Toast duration.
	 */
	private void showToast(MessageInfo message) {
		Toast toast = Toast.makeText(getActivity(), message.getMessage(), StationFactory.toToastDuration(message.getLongDuration()));
		toast.show();
	}

	/**
	 * Without photo data nothing is delivered and progress is left as it is.
	 */
	private void requestPhotoDataIfReady() {
		PhotoData photoData = getPhotoData();
		if (photoData == null) return;

		onPhotoDataLoaded(photoData);
	}

	/**
	 * The callback carries the save flag through to onPermissionResult.
	 */
	private void requestStoragePermission(boolean exit) {
		requestPermission((it) -> onPermissionResult(exit, it), "android.permission.WRITE_EXTERNAL_STORAGE", 11);
	}

	protected boolean isFullscreen() {
		return false;
	}

	/**
	 * Needs a layout with R.id.toolbar and an AppCompatActivity host. setHasOptionsMenu makes
	 * onCreateOptionsMenu inflate the forward menu.
	 */
	private void setupToolbar() {
		Toolbar toolbar = this.getView().findViewById(R.id.toolbar);
		AppCompatActivity activity = (AppCompatActivity) this.getActivity();
		activity.setSupportActionBar(toolbar);

		toolbar.setNavigationOnClickListener(new NavigateUpListener(this.getActivity()));

		ActionBar ab = activity.getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
		}

		this.setHasOptionsMenu(true);
	}

	/**
	 * Cancel abandons the save; Retry requests the storage permission again with the same flag.
	 */
	public void showStoragePermissionDialog(boolean save) {
		String message = Localization.translate("YoWindow requires a permission to store the landscape before using it.");
		String title = Localization.translate("New landscape");
		title = Localization.translate(title);

		AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
		ad
				.setMessage(message)
				.setCancelable(true)
				.setTitle(title)
				.setNegativeButton(Localization.translate("Cancel"), (dialog, which) -> ignoreDialogClick(dialog, which))
				.setPositiveButton(Localization.translate("Retry"), (dialog, which) -> onRetryClicked(save, dialog, which));
		AlertDialog dialog = ad.create();
		dialog.show();
	}

	private static void ignoreDialogClick(DialogInterface dialog, int which) {
	}

	/**
	 * A timeout of -1 means the hint is never hidden automatically, since only positive timeouts
	 * schedule a HideToastTask.
	 */
	protected void showHint(ViewGroup parent, String message) {
		showTransientHint(parent, message, false, -1);
	}

	/**
	 * getClass() throws a NullPointerException when landscapeInfo is null, so callers fail here
	 * rather than later; a missing PhotoData fails the same way.
	 */
	protected LandscapeInfo getLandscapeInfo() {
		LandscapeInfo landscapeInfo = getPhotoData().landscapeInfo;
		//noinspection ConstantConditions
		landscapeInfo.getClass();
		return landscapeInfo;
	}

	protected void showHintFor(ViewGroup parent, String message, long timeout) {
		showTransientHint(parent, message, false, timeout);
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * Any current hint is hidden first. The fade-in lasts 500 ms, the style is chosen when the
	 * animation starts and visibility is set when it ends. A positive timeout schedules a hide
	 * tied to this show's timestamp.
	 */
	protected void showTransientHint(ViewGroup parent, String message, boolean mask, long timeout) {
		ValdeRoLogger.logMessage(this.logTag, "showHint: message=%s", message);
		if (this.toastView != null) {
			hideToast();
		}

		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		TransientNotification notification;
		// Reuses the parent's first child as the notification, so the parent should hold nothing
		// else; it inflates one only on first use.
		if (parent.getChildCount() == 0) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			notification = (TransientNotification) inflater.inflate(R.layout.view_transient_notification, parent, false);
			parent.addView(notification);
		} else {
			notification = (TransientNotification) parent.getChildAt(0);
		}

		TextView messageView = notification.findViewById(R.id.message);
		messageView.setText(message);

		// Recorded before the animation starts so hideToast can fade the hint out even while it is
		// still fading in.
		this.toastView = notification;

		TransientNotification finalNotification = notification;
		Animation animation = AnimationUtils.loadAnimation(notification.getContext(), R.anim.fade_in);
		animation.setDuration(500);
		animation.setInterpolator(new LinearInterpolator());
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation anim) {
				finalNotification.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation anim) {
			}

			@Override
			public void onAnimationStart(Animation anim) {
				if (mask) {
					finalNotification.applyMaskStyle();
				} else {
					finalNotification.applyDefaultStyle();
				}
			}
		});

		notification.startAnimation(animation);
		this.toastShownTime = System.currentTimeMillis();
		if (timeout > 0) {
			this.handler.postDelayed(new HideToastTask(this.toastShownTime), timeout);
		}
	}

	/**
	 * The setters replace the view model's single listeners, so the fragment that attached last
	 * owns them. Called from onCreate and again whenever the fragment is shown.
	 */
	protected void attachListeners() {
		EraserViewModel photoController = this.photoController;
		photoController.getSavingState().add(this.onLoadingState);
		photoController.setErrorListener(this.onInfoMessage);
		photoController.setSaveResultListener(this.onLandscapeChanged);
		photoController.setSaveFailedAction(this.onSaveRequest);
	}

	/**
	 * Hook for subclasses, called from onDestroyView before progress is hidden.
	 */
	protected void releaseResources() {
		ValdeRoLogger.logMessage(this.logTag, "recycle");
	}

	/**
	 * Null when the fragment is detached or the host is not a ValdeRoDataHolder.
	 */
	protected PhotoData getPhotoData() {
		Object activity = this.getActivity();
		return activity != null && activity instanceof ValdeRoDataHolder ? ((ValdeRoDataHolder) activity).getPhotoData() : null;
	}

	protected abstract String getTitle();

	/**
	 * True when the editor works on a landscape that is already saved, false for a new photo
	 * (which has a source) or while no photo is loaded.
	 */
	protected boolean isEditingPhoto() {
		PhotoData photoData = getPhotoData();
		return photoData != null && !photoData.hasSource();
	}

	/**
	 * Loads with flavor 0.
	 */
	public final void requestPhotoData() {
		requestPhotoDataFor(0);
	}

	/**
	 * Prefers the activity's progress view and falls back to a modal dialog.
	 */
	protected void showProgress() {
		ValdeRoLogger.logInfo(this.logTag, "showProgress");
		if (this.progressView != null) {
			showProgressView();
		} else {
			showProgressDialog();
		}
	}

	protected ValdeRoActivity getValdeRoActivity() {
		//noinspection ConstantConditions
		return (ValdeRoActivity) this.getActivity();
	}

	/**
	 * Creates at most one dialog; while one is showing, further calls do nothing.
	 */
	protected void showProgressDialog() {
		Activity activity = this.getActivity();
		if (activity != null && this.progressDialog == null) {
			this.progressDialog = new ProgressDialog(activity);
			this.progressDialog.setMessage(Localization.translate("Please wait..."));
			this.progressDialog.setCancelable(false);
			this.progressDialog.setIndeterminate(true);
			this.progressDialog.show();
		}
	}

	/**
	 * Null when the host does not implement ParamsHolder.
	 */
	public ParamsHolder getParamsHolder() {
		if (this.getActivity() instanceof ParamsHolder) {
			return (ParamsHolder) this.getActivity();
		} else {
			return null;
		}
	}

	/**
	 * Fails with a message naming the activity class if it does not implement ValdeRoDataHolder;
	 * a detached fragment yields null.
	 */
	public synchronized ValdeRoDataHolder getDataHolder() {
		Object activity = this.getActivity();

		try {
			return (ValdeRoDataHolder) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.getClass().getName() + " must implement ValdeRoDataHolder");
		}
	}

	protected void showProgressView() {
		if (this.progressView == null) {
			return;
		}

		this.progressView.setVisibility(View.VISIBLE);

		ProgressBar bar = this.progressView.findViewById(R.id.progress_bar);
		bar.setIndeterminate(true);

		TextView text = this.progressView.findViewById(R.id.progress_text);
		text.setText(Localization.translate("Please wait..."));
	}

	/**
	 * Skipped when detached or when the activity has no support action bar.
	 */
	protected void updateToolbarTitle() {
		AppCompatActivity activity = (AppCompatActivity) this.getActivity();
		if (activity != null && activity.getSupportActionBar() != null) {
			activity.getSupportActionBar().setTitle(this.getTitle());
		}
	}

	/**
	 * Returns true to consume Back while the progress view is visible, since isProgressVisible
	 * ignores the dialog. If server sky inference is running, it is cancelled and false still lets
	 * Back proceed.
	 */
	public boolean handleBackPress() {
		if (this.isProgressVisible()) {
			return true;
		} else if (this.photoController.isServerSkyInferenceRunning()) {
			this.photoController.cancelServerSkyInference();
			return false;
		}

		return false;
	}

	public boolean isLandscapeUpdated() {
		return this.landscapeUpdated;
	}

	/**
	 * Zeroing the time turns any pending HideToastTask into a no-op. toastView is cleared at once,
	 * so a new hint won't hide this view again. The view ends INVISIBLE and keeps its layout
	 * space.
	 */
	protected void hideToast() {
		this.toastShownTime = 0;
		if (this.toastView != null) {
			ValdeRoLogger.logMessage(this.logTag, "hideToast");
			View view = this.toastView;
			Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_out);
			animation.setDuration(500);
			animation.setInterpolator(new LinearInterpolator());
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation anim) {
					view.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			view.startAnimation(animation);
			this.toastView = null;
		}
	}

	/**
	 * Hides both indicators whichever one was shown.
	 */
	protected void hideProgress() {
		ValdeRoLogger.logInfo(this.logTag, "hideProgress");
		if (this.progressView != null) {
			this.hideProgressView();
		}

		this.dismissProgressDialog();
	}

	/**
	 * Cancels and clears the dialog so the next showProgressDialog builds a new one.
	 */
	protected void dismissProgressDialog() {
		if (this.progressDialog == null) {
			return;
		}

		this.progressDialog.cancel();
		this.progressDialog = null;
	}

	protected void hideProgressView() {
		if (this.progressView == null) {
			return;
		}

		this.progressView.setVisibility(View.GONE);
	}

	protected boolean isPortrait() {
		return this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	protected boolean isProgressVisible() {
		return this.progressView != null && this.progressView.getVisibility() == View.VISIBLE;
	}

	public boolean isRestored() {
		return this.restored;
	}

	/**
	 * Progress stays up until onRequestFinished passes the data to onPhotoDataLoaded, whose base
	 * version hides it.
	 */
	public void requestPhotoDataFor(int flavor) {
		ValdeRoLogger.logInfo(this.logTag, "requestPhotoData");
		this.showProgress();
		this.getDataHolder().loadPhotoData(flavor, this.shouldCacheResults(), (it) -> onRequestFinished(it));
	}

	@Override
	public void onActivityResult(int request, int result, Intent data) {
		// Forwards every result to the controller that the storage wizard listens on.
		this.activityResults.handleActivityResult(request, result, data, null);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The activity must be a ValdeRoActivity; any other host fails here with a
		// ClassCastException.
		this.progressView = ((ValdeRoActivity) this.requireActivity()).getProgressView();
	}

	/**
	 * The view model is scoped to the activity, so each fragment of the same host shares it. The
	 * LiveQueue is observed with this fragment's lifecycle, and the migrator reports its progress
	 * through it.
	 */
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		ValdeRoLogger.logMessage(this.logTag, "onCreate: state=%s", state);
		this.photoController = ViewModelProviders.of(this.requireActivity()).get(EraserViewModel.class);
		this.attachListeners();
		this.handler = new Handler();
		Bundle args = this.getArguments();
		if (args != null) {
			this.saveOnExit = args.getBoolean("arg_save_on_exit", false);
			this.finishOnExit = args.getBoolean("arg_finish_on_exit", false);
		}

		this.restored = state != null && state.getBoolean("extra_restored", false);

		//noinspection Convert2Diamond
		this.landscapeLiveData = new LiveQueue<MessageOptions>();
		this.landscapeLiveData.observe(this, (it) -> this.onLoadingStateChanged(it));

		this.migrator = new LandscapeMigrationController();
		this.migrator.setProgressViewState(this.landscapeLiveData);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.sky_eraser_forward, menu);
	}

	/**
	 * Cancels any running migration. Only the saving-state listener is removed unconditionally;
	 * the others only when they are still this fragment's.
	 */
	@Override
	public void onDestroy() {
		ValdeRoLogger.logMessage(this.logTag, "onDestroy");
		this.activityResults.dispose();
		this.migrator.cancelTask();
		this.migrator = null;
		this.photoController.getSavingState().remove(this.onLoadingState);
		// The controller is shared: a fragment shown after this one may already have set its own
		// callbacks, so only this fragment's are cleared.
		if (this.photoController.getErrorListener() == this.onInfoMessage) this.photoController.setErrorListener(null);
		if (this.photoController.getSaveResultListener() == this.onLandscapeChanged) this.photoController.setSaveResultListener(null);
		if (this.photoController.getSaveFailedAction() == this.onSaveRequest) this.photoController.setSaveFailedAction(null);
		super.onDestroy();
	}

	/**
	 * Hides progress so a dialog does not outlive the view.
	 */
	@Override
	public void onDestroyView() {
		ValdeRoLogger.logMessage(this.logTag, "onDestroyView");
		this.releaseResources();
		this.hideProgress();
		super.onDestroyView();
	}

	/**
	 * Hiding detaches only the saving-state listener; the other callbacks stay until another
	 * fragment replaces them. Showing again reattaches everything and refreshes the title.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		ValdeRoLogger.logMessage(this.logTag, "onHiddenChanged: hidden=%s", hidden);
		super.onHiddenChanged(hidden);
		if (hidden) {
			this.photoController.getSavingState().remove(this.onLoadingState);
		} else {
			this.attachListeners();
			this.updateToolbarTitle();
		}
	}

	/**
	 * Ignores results for other permissions or request codes. Only grantResults[0] is read because
	 * requestPermission asks for a single permission. The request is cleared after its callback
	 * runs.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionRequest request = this.pendingPermission;
		if (request == null) {
			return;
		}

		if (!Assertions.contains(permissions, request.permission)) {
			return;
		}

		if (this.pendingPermission.requestCode == requestCode) {
			boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
			this.pendingPermission.callback.onResult(granted);
			this.pendingPermission = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		ValdeRoLogger.logInfo(this.logTag, "onResume");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		ValdeRoLogger.logMessage(this.logTag, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		// Marks the saved state so the next onCreate sets restored.
		outState.putBoolean("extra_restored", true);
	}

	@Override
	public void onStart() {
		super.onStart();
		ValdeRoLogger.logInfo(this.logTag, "onStart");
		this.updateToolbarTitle();
	}

	@Override
	public void onStop() {
		ValdeRoLogger.logInfo(this.logTag, "onStop");
		super.onStop();
	}

	/**
	 * When data is already present, delivery is posted to the handler, so it runs after
	 * onViewCreated finishes, including setupToolbar and any subclass code after the super call.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		boolean requiresData = this.requiresPhotoData();
		ValdeRoLogger.logInfo(this.logTag, "onViewCreated: requiresPhotoData=%b", requiresData);
		if (requiresData) {
			this.requestPhotoData();
		} else {
			this.handler.post(this::onPhotoDataPosted);
		}

		ImmersiveMode.apply(
				this.getActivity(),
				(ViewGroup) this.getActivity().getWindow().getDecorView(),
				this.isFullscreen(),
				false
		);
		this.setupToolbar();
	}

	/**
	 * Reloads when there is no data, when its bitmaps were recycled, or when the mask is missing.
	 */
	protected boolean requiresPhotoData() {
		PhotoData photoData = this.getPhotoData();
		return photoData == null || photoData.isRecycled() || photoData.maskBitmap == null;
	}

	protected void onLandscapeApplied() {
		this.hideProgress();
	}

	public void onPhotoDataLoaded(PhotoData photoData) {
		ValdeRoLogger.logInfo(this.logTag, "onPhotoDataLoaded");
		this.hideProgress();
	}

	/**
	 * Uses the storage-access save path once AppGlobals is initialized and the runtime permission
	 * path before that.
	 */
	protected void saveOrRequestPermission(boolean exit) {
		if (AppGlobals.initialized) {
			saveLandscape(exit);
		} else {
			requestStoragePermission(exit);
		}
	}

	/**
	 * Only fullscreen fragments change the system UI.
	 */
	public void updateSystemUi(boolean inFullscreenMode) {
		if (this.isFullscreen()) {
			ImmersiveMode.apply(
					this.getActivity(),
					(ViewGroup) this.getActivity().getWindow().getDecorView(),
					inFullscreenMode,
					false
			);
		}
	}

	/**
	 * Below API 23 there are no runtime permissions, so the callback gets true at once, as it does
	 * when the permission is already held; otherwise the request is stored for
	 * onRequestPermissionsResult.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public void requestPermission(PermissionCallback callback, String permission, int requestCode) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			callback.onResult(true);
		} else {
			if (this.getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
				callback.onResult(true);
				return;
			}

			this.pendingPermission = new PermissionRequest(requestCode, callback, permission);
			this.requestPermissions(new String[]{permission}, requestCode);
		}
	}

	protected void setLandscapeUpdated(boolean updated) {
		this.landscapeUpdated = updated;
	}

	protected boolean isFinishOnExit() {
		return this.finishOnExit;
	}

	protected boolean isSaveOnExit() {
		return this.saveOnExit;
	}
}
