/*
 * Runs an alarm that fires while the main screen is up. An alarm id, taken from an intent or a
 * record, is loaded from the content resolver. The controller then registers a receiver for the
 * done broadcast, starts the sound on the UI thread and posts the in-scene prompt onto the GL
 * thread. The prompt's hidden event gives back a choice: 1 snoozes and finishes the activity, 2
 * dismisses. Either way a state-change broadcast is sent and alarmInstance is cleared. After a
 * dismiss, a wake timer compares time since the last touch with the screen-off timeout and
 * releases the alarm wake lock once it passes.
 */
package app.backstack;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.content.IntentFilter;
import android.provider.Settings;

import app.alarm.model.AlarmRecord;

import app.landscape.undo.AlarmPrompt;

import app.alarm.sound.AlarmSoundController;

import app.config2.ErrorReporter;

import app.core.HostController;

import app.datetime.PeriodicTimer;

import java.util.concurrent.TimeUnit;

import app.main.AppBase;

import app.device2.Assertions;

import app.config2.Log2;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.activity.MainActivity;
import yo.alarm.lib.AlarmService;
import yo.alarm.lib.AlarmStateManager;

public class AlarmController {
    private BroadcastReceiver alarmReceiver;
    private AlarmRecord alarmInstance;
    private final MainFragment host;
    private AlarmSoundController notifier;
    private PeriodicTimer wakeTimer;
    /**
     * Placeholder only: the constructor always overwrites it with the system timeout or the
     * fallback.
     */
    private long wakeTimeoutMillis = 10000;

    public AlarmController(MainFragment host) {
        this.host = host;
        this.notifier = new AlarmSoundController(host.getActivity());

        // Settings.System returns the -1 default when the screen-off timeout is not set, and one
        // minute (60000 ms) is used in that case.
        wakeTimeoutMillis = Settings.System.getLong(getMainActivity().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
        if (wakeTimeoutMillis == -1) {
            wakeTimeoutMillis = TimeUnit.MINUTES.toMillis(1);
        }
    }

    /**
     * Subscribed in attachAlarm. It unsubscribes itself on the first hidden event, so each show of
     * the prompt yields one result. The choice is read on the thread that fires the event, then
     * acted on through runOnUiThread.
     */
    private final EventListener<Event> promptFinishListener = new EventListener<Event>() {
        public void onEvent(Event event) {
            AlarmPrompt prompt = getMainModel().getGlHost().getScreen().getAlarmPromptController();
            prompt.onHidden.unsubscribe(promptFinishListener);
            final int result = prompt.choice;
            Log2.debugFormat("MainAlarmController", "onAlarmPromptFinish: result=%d", result);

            getMainActivity().runOnUiThread(() -> onPromptResult(result));

        }

        private void onPromptResult(final int result) {
            if (host.isActive()) {
                return;
            }
            if (alarmInstance == null) {
                return;
            }
            // Any choice other than 1 or 2 leaves the alarm untouched, so it keeps ringing.
            if (result == 1) {
                snoozeAlarm("MAIN_DIALOG");
                getMainActivity().finish();
            } else if (result == 2) {
                dismissAlarm2("MAIN_DIALOG");
            }
        }
    };

    /**
     * Each tick stops the current timer and re-arms it only for the time left. Example with a
     * 60000 ms timeout: 45000 ms since the last touch restarts the timer for 15000 ms, while 70000
     * ms releases the wake lock and stops checking.
     */
    private EventListener<Event> wakeTimerListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event o) {
            // stopWakeTimer nulls the field, so a tick that arrives after stopTimers or dispose
            // does nothing.
            if (wakeTimer == null) {
                // skip during dispose
                return;
            }
            Log2.debug("MainAlarmController", "onWakeTimerTick::onEvent");
            stopWakeTimer();
            if (!getMainActivity().isWakeLockHeld()) {
                return;
            }

            long inactivity = System.currentTimeMillis() - host.getLastTouchTime();
            if (inactivity >= wakeTimeoutMillis) {
                getMainActivity().releaseAlarmWakeLock();
                return;
            }

            startWakeTimer(wakeTimeoutMillis - inactivity);
        }
    };

    private void refreshAlarmState() {
        refreshIfVisible();
    }

    private void onPauseAlarmDone() {
        refreshIfVisible();
    }

    /**
     * Any done broadcast unregisters the receiver. Only reason "missed", with an alarm still held
     * here, resets the prompt on the GL thread and releases the sound and the wake lock.
     */
    private void onAlarmDone(Intent intent) {
        unregisterReceiver2();
        if (alarmInstance == null) {
            return;
        }

        String reason = intent.getStringExtra("reason");
        if (!"missed".equals(reason)) {
            return;
        }
        Log2.info("MainAlarmController", "onAlarmDone: missed");
        getMainModel().getThreadController().post(() -> refreshAlarmState());
        notifier.release();
        if (getMainActivity().isWakeLockHeld()) {
            getMainActivity().releaseAlarmWakeLock();
        }

    }

    /**
     * Idempotent: a non-null field means a receiver is already registered and must not be
     * registered twice.
     */
    private void registerReceiver() {
        if (alarmReceiver != null) {
            return;
        }

        Log2.info("MainAlarmController", "registerReceiver");
        alarmReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if ("deskclock.ALARM_DONE".equals(action)) {
                    onAlarmDone(intent);
                }
            }
        };
        Activity activity = host.getActivity();
        IntentFilter filter = new IntentFilter("deskclock.ALARM_DONE");

        // From API 33 a receiver for a non-system broadcast must state whether it is exported, and
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering it.
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(alarmReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(alarmReceiver, filter);
        }
    }

    /**
     * Silences the sound and drops the wake lock, then asks the alarm state manager to move the
     * instance to state 4, tagged "SNOOZE_" plus the caller's source.
     */
    private void snoozeAlarm(String source) {
        Log2.debugFormat("MainAlarmController", "snoozeAlarm: %s", source);
        notifier.release();
        if (getMainActivity().isWakeLockHeld()) {
            getMainActivity().releaseAlarmWakeLock();
        }

        // The intent is built from the current instance, so this must come before the field is
        // cleared. Clearing it afterwards makes a later prompt result or pause see no alarm.
        Intent intent = AlarmStateManager.createStateChangeIntent(getMainActivity().getApplicationContext(), "SNOOZE_" + source, alarmInstance, 4);

        alarmInstance = null;
        getMainActivity().sendBroadcast(intent);
    }

    /**
     * Any running timer is cancelled first, so at most one wake timer exists at a time.
     */
    private void startWakeTimer(long delayMillis) {
        Log2.debugFormat("MainAlarmController", "startWakeTimer: %d sec", delayMillis / 1000);
        stopWakeTimer();
        wakeTimer = new PeriodicTimer(delayMillis, 1);
        wakeTimer.onTick.add(wakeTimerListener);
        wakeTimer.start();
    }

    private void stopWakeTimer() {
        if (wakeTimer == null) {
            return;
        }
        Log2.debug("MainAlarmController", "stopWakeTimer");
        wakeTimer.cancel();
        wakeTimer.onTick.remove(wakeTimerListener);
        wakeTimer = null;
    }

    private void unregisterReceiver2() {
        if (alarmReceiver == null) {
            return;
        }
        Log2.info("MainAlarmController", "unRegisterReceiver");
        host.getActivity().unregisterReceiver(alarmReceiver);
        alarmReceiver = null;
    }

    /**
     * Hides a prompt left on screen once the alarm is gone. It does nothing while host.isActive()
     * is true.
     */
    private void refreshIfVisible() {
        if (host.isActive()) {
            return;
        }

        AlarmPrompt prompt = getMainModel().getGlHost().getScreen().getAlarmPromptController();
        if (prompt.isShown()) {
            prompt.reset();
        }
    }


    /**
     * Moves the instance to state 7 with a "DISMISS_" source. Unlike snooze, the wake lock is kept
     * and handed to the wake timer for a full timeout, so the screen stays on until the user stops
     * touching it.
     */
    private void dismissAlarm2(String source) {
        Log2.debug("MainAlarmController", "dismissAlarm()");
        notifier.release();
        Intent intent = AlarmStateManager.createStateChangeIntent(getMainActivity().getApplicationContext(), "DISMISS_" + source, alarmInstance, 7);
        alarmInstance = null;
        getMainActivity().sendBroadcast(intent);
        if (getMainActivity().isWakeLockHeld()) {
            startWakeTimer(wakeTimeoutMillis);
        }
    }

    private MainActivity getMainActivity() {
        return (MainActivity) host.getActivity();
    }

    private AppBase getMainModel() {
        return host.getRootController();
    }

    /**
     * The receiver is registered before the lookup, so it stays registered even when no record
     * matches the id. With a record, the sound starts on the UI thread even if the GL surface is
     * not ready. In that case the error is reported and no prompt is posted.
     */
    private void handleAlarmStart2(long alarmInstanceId) {
        registerReceiver();
        alarmInstance = AlarmRecord.getInstance(getMainActivity().getContentResolver(), alarmInstanceId);
        Log2.debug("MainAlarmController", "handleAlarmStart(), myAlarmInstance=" + alarmInstance + ", alarmInstanceId=" + alarmInstanceId);
        if (alarmInstance == null) {
            return;
        }

        Assertions.checkNotNull(getMainModel().getThreadController(), "GL thread controller is null");

        getMainActivity().runOnUiThread(() -> showAlarm());

        if (!getMainModel().isSurfaceReady()) {
            ErrorReporter.INSTANCE.report(new IllegalStateException("GL thread is not ready yet"));
            return;
        }

        getMainModel().getThreadController().post(() -> attachAlarm());
    }

    private void showAlarm() {
        notifier.playAlarm(alarmInstance);
    }

    /**
     * The listener is attached before show() so a hide that follows at once is not missed.
     */
    private void attachAlarm() {
        if (host.isActive()) {
            return;
        }

        AlarmPrompt prompt = getMainModel().getGlHost().getScreen().getAlarmPromptController();
        prompt.onHidden.add(promptFinishListener);
        prompt.show();
    }


    /**
     * Reports only whether the alarm service is running; no state here changes.
     */
    public boolean pause2() {
        return AlarmService.isRunning();
    }

    /**
     * The wake lock is dropped first. A ringing alarm is then snoozed with source "PAUSE", and a
     * prompt reset is posted to the GL thread.
     */
    public void pause() {
        if (getMainActivity().isWakeLockHeld()) {
            getMainActivity().releaseAlarmWakeLock();
        }

        final AlarmRecord myInstance = alarmInstance;
        if (myInstance != null) {
            snoozeAlarm("PAUSE");
            getMainModel().getThreadController().post(() -> onPauseAlarmDone());
        }
    }

    public void stopTimers() {
        stopWakeTimer();
        unregisterReceiver2();
    }

    /**
     * Unlike stopTimers, this also releases and stops the sound controller.
     */
    public void dispose() {
        if (Log2.debug) {
            Log2.debug("MainAlarmController", "dispose");
        }
        notifier.release();
        notifier.stop();
        stopWakeTimer();
        unregisterReceiver2();
    }

    /**
     * The id comes from the "_id" extra, and an intent without it is ignored. getLongExtra yields
     * -1 only when the extra is present but not a long.
     */
    public void handleAlarmIntent2(Intent intent) {
        if (!HostController.getInstance().isLoaded()) {
            throw new IllegalStateException("HostModel is not loaded yet");
        }

        if (!intent.hasExtra("_id")) {
            Log2.debug("MainAlarmController", "handleAlarmIntent(), alarm intent has NO alarm instance id");
            return;
        }
        long alarmInstanceId = intent.getLongExtra("_id", -1);
        handleAlarmStart2(alarmInstanceId);
    }

    /**
     * Only the record's id is used; handleAlarmStart2 reloads the record from the content
     * resolver.
     */
    public void handleAlarmInstance(AlarmRecord instance) {
        if (!HostController.getInstance().isLoaded()) {
            throw new IllegalStateException("HostModel is not loaded yet");
        }

        handleAlarmStart2(instance.id);
    }


}
