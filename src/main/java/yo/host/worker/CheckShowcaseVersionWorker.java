package yo.host.worker;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import androidx.work.Constraints;
import androidx.work.WorkManager;

import app.datetime.TimeUtils;

import app.core.HostController;

import java.util.concurrent.TimeUnit;

import app.settings2.GeneralOptions;

import app.config2.DebugFlags;

import rs.lib.task2.Task2;

import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.repository.YoRepository;

import app.config2.Log2;

/**
 * Periodic job that reloads the showcase over the network and, on success, decides whether the new
 * landscapes check is due.
 */
public class CheckShowcaseVersionWorker extends ListenableWorker {
    public CheckShowcaseVersionWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    private void scheduleNewLandscapesCheck() {
        // While a notification is pending the stored expiry is left as it is, so the check time is
        // not pushed forward.
        if (GeneralOptions.getBoolean2("new_landscapes_notification_pending", false)) {
            //do not reset timer if notification is pending
            return;
        }
        long nowTime = TimeUtils.getGmtTimeMs();
        long expiryTime = GeneralOptions.getLong2("new_landscapes_check_gmt", 0L);
        // A zero value means no time was stored yet; the first run only starts the countdown and
        // does not check.
        if (expiryTime == 0) {
            expiryTime = nowTime + GeneralOptions.expiryPeriodMs;
            GeneralOptions.setLong("new_landscapes_check_gmt", expiryTime);
        }
        // debug builds and installs older than version 644 check right away
        if (nowTime < expiryTime && !DebugFlags.debug && GeneralOptions.getInstallVersionCode() >= 644) {
            return;
        }
        CheckNewLandscapesWorker.enqueue(getApplicationContext());
    }

    private void checkForUpdates(CallbackToFutureAdapter.Completer<ListenableWorker.Result> aVar) {
        Log2.info("CheckShowcaseVersionWorker", "checkForUpdates: ...");
        LandscapeShowcaseRepository showcaseRepository = YoRepository.INSTANCE.getShowcaseRepository();
        // A load already in progress is treated as success so this run does not start a second
        // load.
        if (showcaseRepository.isShowcaseLoading()) {
            Log2.info("CheckShowcaseVersionWorker", "Task is already running");
            aVar.set(ListenableWorker.Result.success());
            return;
        }
        showcaseRepository.requestLoadShowcaseTask(true);
        // On cancellation of the load the listener completes the future with a failure. It hears this
        // load only, so a later load does not run this worker's schedule again.
        showcaseRepository.onShowcaseLoadFinished.addOnce(task -> onShowcaseLoadFinished(aVar, task));
    }

    public static void enqueue(Context context) {
        Log2.info("CheckShowcaseVersionWorker", "enqueue");
        // Release builds run every 25 hours, debug builds every 60 minutes, and only with a
        // network connection.
        long repeatInterval = DebugFlags.debug ? 60L : 25L;
        TimeUnit timeUnit = DebugFlags.debug ? TimeUnit.MINUTES : TimeUnit.HOURS;
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(CheckShowcaseVersionWorker.class, repeatInterval, timeUnit).addTag("showcase").setConstraints(constraints).build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("showcase", ExistingPeriodicWorkPolicy.KEEP, request);
    }

    /**
     * The delayed one-time run uses its own unique name, apart from the periodic work, so a delayed
     * one-time run supersedes only any pending one-time run under that name.
     */
    public static void enqueueDelayed(long delayMs, Context context) {
        WorkManager workManager = WorkManager.getInstance(context);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CheckShowcaseVersionWorker.class)
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS).build();
        workManager.beginUniqueWork("showcase_delayed", ExistingWorkPolicy.REPLACE, request).enqueue();
    }

    private void onShowcaseLoadFinished(CallbackToFutureAdapter.Completer<ListenableWorker.Result> aVar, Task2 task) {
        if (task.isCancelled()) {
            aVar.set(ListenableWorker.Result.failure());
            return;
        }
        Log2.info("CheckShowcaseVersionWorker", "doCheckForUpdates: finished task.getError()...\n" + task.getError());
        // A load error asks WorkManager to retry; success goes on to the new landscapes schedule.
        if (task.getError() != null) {
            aVar.set(ListenableWorker.Result.failure());
        } else {
            scheduleNewLandscapesCheck();
            aVar.set(ListenableWorker.Result.success());
        }
    }

    private void runCheckForUpdates(CallbackToFutureAdapter.Completer<ListenableWorker.Result> aVar) {
        checkForUpdates(aVar);
    }

    private Object startCheckForUpdates(CallbackToFutureAdapter.Completer<ListenableWorker.Result> aVar) {
        HostController.getInstance().loadModelWith(() -> runCheckForUpdates(aVar));
        return this;
    }

    private void onFutureDone(ListenableFuture listenableFuture) {
        if (listenableFuture.isCancelled()) {
            onWorkerCancel();
        }
    }

    private void onWorkerCancel() {
        Log2.info("CheckShowcaseVersionWorker", "onWorkerCancel");
    }

    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        Log2.info("CheckShowcaseVersionWorker", "startWork");
        ListenableFuture<ListenableWorker.Result> future = CallbackToFutureAdapter.getFuture(aVar -> startCheckForUpdates(aVar));
        future.addListener(() -> onFutureDone(future), HandlerExecutor.Companion.getInstance());
        return future;
    }
}
