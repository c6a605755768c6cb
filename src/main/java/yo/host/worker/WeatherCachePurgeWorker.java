/*
 * Periodically purges the weather cache by running a WeatherCachePurgeTask inside a WorkManager
 * job. startWork creates a future whose completer is stored, through HostController.loadModelWith,
 * before the task starts. The task's finish signal completes the future with success. The finish
 * and cancel paths share the task field, which is non-null only while a purge runs. Whichever path
 * clears it first wins, and the other then does nothing.
 */
package yo.host.worker;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.WorkManager;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import app.config2.DebugFlags;

import app.core.HostController;

import provider.WeatherCachePurgeTask;

import java.util.concurrent.TimeUnit;

import rs.lib.task2.Task2;

import rs.lib.mp.event.Event;

import app.config2.Log2;

public class WeatherCachePurgeWorker extends ListenableWorker {
    private CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer;
    private WeatherCachePurgeTask task;

    public WeatherCachePurgeWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    public static void enqueue(Context context) {
        Log2.info("WeatherCachePurgeWorker", "enqueue");
        // Release builds repeat every 8 days, debug builds every 45 minutes; the empty constraints
        // set no network or charging condition.
        long repeatInterval = DebugFlags.debug ? 45L : 8L;
        TimeUnit timeUnit = DebugFlags.debug ? TimeUnit.MINUTES : TimeUnit.DAYS;
        Constraints constraints = new Constraints.Builder().build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(WeatherCachePurgeWorker.class, repeatInterval, timeUnit).addTag("weather_cache").setConstraints(constraints).build();
        // KEEP leaves an existing "weather_cache" schedule unchanged on repeated calls.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("weather_cache", ExistingPeriodicWorkPolicy.KEEP, request);
    }

    /**
     * A finish signal that arrives after cancelPurgeTask has cleared the task is ignored, so the
     * completer is set only for a purge that was not cancelled.
     */
    private void onPurgeFinished(Event event) {
        Log2.info("WeatherCachePurgeWorker", "finished");
        if (this.task == null) {
            return;
        }
        this.task = null;
        this.completer.set(ListenableWorker.Result.success());
    }

    private void bindCompleter(CallbackToFutureAdapter.Completer<ListenableWorker.Result> aVar) {
        this.completer = aVar;
        startPurgeTask();
    }

    private Object startOnMainThread(CallbackToFutureAdapter.Completer<ListenableWorker.Result> aVar) {
        HostController.getInstance().loadModelWith(() -> bindCompleter(aVar));
        return this;
    }

    /**
     * A cancelled future, as when WorkManager stops the job, cancels the running purge.
     */
    private void onFutureDone(ListenableFuture listenableFuture) {
        if (listenableFuture.isCancelled()) {
            cancelPurgeTask();
        }
    }

    private void cancelPurgeTask() {
        Log2.info("WeatherCachePurgeWorker", "onWorkerCancel");
        Task2 task = this.task;
        if (task == null) {
            return;
        }
        // Clearing the field afterwards turns a later finish signal into a no-op in
        // onPurgeFinished.
        task.cancel();
        this.task = null;
    }

    private void startPurgeTask() {
        Log2.info("WeatherCachePurgeWorker", "startTask");
        this.task = new WeatherCachePurgeTask();
        // The listener is attached before start, so a finish raised during start is still seen.
        this.task.onFinishSignal.addListener(event -> onPurgeFinished(event));
        this.task.start();
    }

    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        Log2.info("WeatherCachePurgeWorker", "startWork");
        ListenableFuture<ListenableWorker.Result> future = CallbackToFutureAdapter.getFuture(aVar -> startOnMainThread(aVar));
        future.addListener(() -> onFutureDone(future), HandlerExecutor.Companion.getInstance());
        return future;
    }

}
