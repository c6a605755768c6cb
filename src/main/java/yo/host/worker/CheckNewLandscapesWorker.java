/*
 * Runs as a one-time background job that looks for showcase landscapes or groups marked new but
 * not yet notified, and posts a notification for one of them. startWork wraps the job in a future
 * and hands its completer through HostController.loadModelWith to bindCompleter. bindCompleter
 * stores the completer and starts a showcase database read, and the end of that read triggers
 * checkNewLandscapes, which completes the future. The completer field is shared state that must be
 * set before checkNewLandscapes runs. The check also records the next due time that
 * CheckShowcaseVersionWorker compares against.
 */
package yo.host.worker;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import androidx.work.Constraints;
import androidx.work.WorkManager;

import app.datetime.TimeUtils;

import app.config2.Analytics;

import app.math.AppUtil;

import app.colors.LandscapeNotifier;
import app.core.HostController;

import java.util.HashMap;
import java.util.Map;

import app.settings2.GeneralOptions;

import rs.lib.task2.Task2;

import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.landscape.api.showcase.model.GroupModel;
import yo.lib.model.landscape.api.showcase.model.LocalGroupModel;
import yo.lib.model.landscape.api.showcase.model.ShowcaseModel;
import yo.lib.model.repository.YoRepository;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection;

import landscape.url.LandscapeUrls;

import app.config2.Log2;

public class CheckNewLandscapesWorker extends ListenableWorker {
    /**
     * Set by bindCompleter before the showcase read begins; checkNewLandscapes sets it once on
     * each of its two exit paths, with failure or success.
     */
    private CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer;
    /**
     * Kept for the process, as Picasso holds the notifier's thumbnail target only weakly.
     */
    private static LandscapeNotifier notifier;

    public CheckNewLandscapesWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    private void checkNewLandscapes() {
        AppUtil.flushQueue();
        ShowcaseModel showcaseModel = YoRepository.INSTANCE.getShowcaseRepository().getShowcaseModel();
        long nowTime = System.currentTimeMillis();
        // If the showcase is not loaded the method completes the future as failed and returns.
        if (!showcaseModel.isLoaded()) {
            this.completer.set(ListenableWorker.Result.failure());
            return;
        }
        boolean hasNew = false;
        // The new landscape whose thumbnail the notification shows (a new group's first one).
        String newLandscapeId = null;
        // Groups are scanned in order and the scan stops at the first hit: either a group flagged
        // new and not notified, or else the first landscape in that group whose info is new and
        // not notified. Example: group 0 is not new but holds landscapes 10 and 11, and only 11 is
        // new and unnotified; the inner loop picks "11" and the outer loop then breaks.
        for (int i = 0; i < showcaseModel.getGroups().size(); i++) {
            GroupModel groupModel = showcaseModel.getGroups().get(i);
            LocalGroupModel localModel = groupModel.getLocalModel();
            if (localModel.isNew && !localModel.isNotified) {
                hasNew = true;
                if (!groupModel.serverModel.landscapes.isEmpty()) {
                    newLandscapeId = Integer.toString(groupModel.serverModel.landscapes.get(0).id);
                }
                // A new group ends the scan without checking its individual landscapes.
                break;
            }
            for (int j = 0; j < groupModel.serverModel.landscapes.size(); j++) {
                String landscapeId = Integer.toString(groupModel.serverModel.landscapes.get(j).id);
                // Landscape info is looked up by the short URL built from the id; a landscape with
                // no info entry fails the test below and is skipped.
                LandscapeInfo info2 = LandscapeInfoCollection.get(LandscapeUrls.buildShortUrl(landscapeId));
                if (info2 != null && info2.isNew() && !info2.isNotified()) {
                    hasNew = true;
                    newLandscapeId = landscapeId;
                    break;
                }
            }
            // Carries the inner loop's break out to the outer loop.
            if (hasNew) {
                break;
            }
        }
        Log2.debug("CheckNewLandscapesWorker", "checkNewLandscapesAndGroups: hasNew=%b, %d ms", hasNew, System.currentTimeMillis() - nowTime);
        Map<String, String> props = new HashMap<>();
        // The analytics event is sent on every check that gets this far, whether or not anything
        // new was found.
        props.put("have_new", Boolean.toString(hasNew));
        Analytics.trackEvent("new_landscapes_check", props);
        if (hasNew) {
            // While this flag is set, CheckShowcaseVersionWorker leaves the check timer untouched.
            GeneralOptions.setBoolean("new_landscapes_notification_pending", true);
            Analytics.trackEvent("new_landscapes_notif_pending", null);
            // A new group with an empty landscape list leaves the id null, so the pending flag is
            // set but no notification is posted.
            if (newLandscapeId != null) {
                // Created lazily with the application context on first use, then reused by later
                // runs in the same process.
                if (notifier == null) {
                    notifier = new LandscapeNotifier(getApplicationContext());
                }
                notifier.notifyNewLandscapes(newLandscapeId);
            }
        }
        // The next due time is pushed forward by expiryPeriodMs from the current GMT time on every
        // run that reached the scan, whether or not something new was found.
        GeneralOptions.setLong("new_landscapes_check_gmt", TimeUtils.getGmtTimeMs() + GeneralOptions.expiryPeriodMs);
        this.completer.set(ListenableWorker.Result.success());
        Log2.info("CheckNewLandscapesWorker", "finished");
    }

    /**
     * Schedules a single run under the unique name "show_whats_new"; with KEEP, a call made while
     * such work is still pending or running is ignored.
     */
    public static void enqueue(Context context) {
        Log2.info("CheckNewLandscapesWorker", "enqueue");
        WorkManager workManager = WorkManager.getInstance(context);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CheckNewLandscapesWorker.class).build();
        workManager.beginUniqueWork("show_whats_new", ExistingWorkPolicy.KEEP, request).enqueue();
    }

    /**
     * The finished read task itself is not inspected; checkNewLandscapes checks the loaded state
     * instead.
     */
    private void onShowcaseRead(Task2 task) {
        checkNewLandscapes();
    }

    private void bindCompleter(CallbackToFutureAdapter.Completer<ListenableWorker.Result> aVar) {
        this.completer = aVar;
        loadShowcaseDatabase();
    }

    /**
     * The completer is passed on through HostController.loadModelWith, whose callback stores it;
     * the returned object serves only as the adapter's debug tag.
     */
    private Object startOnMainThread(CallbackToFutureAdapter.Completer<ListenableWorker.Result> aVar) {
        HostController.getInstance().loadModelWith(() -> bindCompleter(aVar));
        return this;
    }

    /**
     * Runs when the future finishes; only a cancelled future leads to onWorkerCancel, which just
     * logs.
     */
    private void onFutureCompleted(ListenableFuture listenableFuture) {
        if (listenableFuture.isCancelled()) {
            onWorkerCancel(listenableFuture);
        }
    }

    private void onWorkerCancel(ListenableFuture<ListenableWorker.Result> listenableFuture) {
        Log2.info("CheckNewLandscapesWorker", "onWorkerCancel");
    }

    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        Log2.info("CheckNewLandscapesWorker", "startWork");
        // The adapter calls startOnMainThread with the completer straight away, and the future
        // resolves once checkNewLandscapes sets a result.
        ListenableFuture<ListenableWorker.Result> future = CallbackToFutureAdapter.getFuture(aVar -> startOnMainThread(aVar));
        future.addListener(() -> onFutureCompleted(future), HandlerExecutor.Companion.getInstance());
        return future;
    }

    /**
     * The listener is added with addOnce, so it reacts to a single end of the read.
     */
    public void loadShowcaseDatabase() {
        AppUtil.flushQueue();
        LandscapeShowcaseRepository repository = YoRepository.INSTANCE.getShowcaseRepository();
        repository.readShowcaseDatabase();
        repository.onReadShowcaseFinished.addOnce(task -> onShowcaseRead(task));
    }
}
