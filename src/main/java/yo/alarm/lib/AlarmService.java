/*
 * Keeps one ringing alarm instance at a time. startAlarm and stopAlarm send START and STOP intents
 * to the service; start records the instance and the static running flag, samples the phone's call
 * state, opens MainActivity with the triggered action and arms a ten-minute timer that sets the
 * instance to MISSED_STATE through AlarmStateManager. That state change calls stopAlarm, so a
 * timeout ends the service through the same STOP path as snooze and dismiss. The static fields let
 * other components call isRunning and getCallState without binding.
 */
package yo.alarm.lib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;

import app.config2.Log2;
import yo.activity.MainActivity;

/**
 * Runs while an alarm rings: opens the main screen with the alarm (which plays the sound and
 * shows snooze/dismiss), and marks the alarm missed when nobody answers it in time. When the alarm
 * stops it broadcasts "deskclock.ALARM_DONE" with the reason.
 */
public class AlarmService extends Service {
    private static final String TAG = "AlarmService";

    public static final String START_ALARM_ACTION = "yo.alarm.START_ALARM";
    public static final String STOP_ALARM_ACTION = "yo.alarm.STOP_ALARM";
    public static final String ALARM_DONE_ACTION = "deskclock.ALARM_DONE";
    public static final String ALARM_TRIGGERED_ACTION = "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED";
    public static final String EXTRA_REASON = "reason";

    /** An alarm not answered for this long counts as missed. */
    public static final long MISSED_TIMEOUT_MS = 10 * 60 * 1000L;

    /**
     * Static and volatile so that stopAlarm and isRunning, called from other components, see the
     * latest value written on the main thread.
     */
    private static volatile boolean running;
    private static volatile int callState = TelephonyManager.CALL_STATE_IDLE;

    /**
     * Posts to the main looper, the thread the service's lifecycle calls run on, so missedRunnable
     * never runs at the same time as onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * -1 means that no instance is ringing.
     */
    private long currentInstanceId = -1;
    private final Runnable missedRunnable = () -> {
        // The timer acts on whichever instance is current when it runs; after stop the id is -1
        // and nothing happens.
        if (currentInstanceId != -1) {
            AlarmStateManager.setState(this, currentInstanceId, AlarmStateManager.MISSED_STATE);
        }
    };

    public static boolean isRunning() {
        return running;
    }

    /** The phone's call state when the alarm started (0: no call). */
    public static int getCallState() {
        return callState;
    }

    /**
     * Sent even while another instance rings; start then hands over to the new instance.
     */
    public static void startAlarm(Context context, long instanceId) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.setAction(START_ALARM_ACTION);
        intent.putExtra(AlarmStateManager.EXTRA_INSTANCE_ID, instanceId);
        context.startService(intent);
    }

    public static void stopAlarm(Context context, long instanceId, String reason) {
        // With no alarm ringing nothing is sent, so a stop request never creates the service only
        // to end it.
        if (!running) {
            return;
        }
        Intent intent = new Intent(context, AlarmService.class);
        intent.setAction(STOP_ALARM_ACTION);
        intent.putExtra(AlarmStateManager.EXTRA_INSTANCE_ID, instanceId);
        intent.putExtra(EXTRA_REASON, reason);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no command; START_NOT_STICKY here and below keeps the system from
        // recreating the service after it is killed.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        long instanceId = intent.getLongExtra(AlarmStateManager.EXTRA_INSTANCE_ID, -1);
        if (START_ALARM_ACTION.equals(intent.getAction())) {
            start(instanceId);
        } else if (STOP_ALARM_ACTION.equals(intent.getAction())) {
            // A STOP is obeyed when its instance is the ringing one or either id is unknown. A
            // STOP for another instance is dropped: when start marks a previous instance missed,
            // setState sends a STOP for that old id, which arrives after currentInstanceId already
            // holds the new one.
            if (currentInstanceId == -1 || instanceId == -1 || instanceId == currentInstanceId) {
                stop(intent.getStringExtra(EXTRA_REASON));
            }
        }
        return START_NOT_STICKY;
    }

    private void start(long instanceId) {
        Log2.log(TAG, "start: instance=" + instanceId);
        // A repeated START for the same instance changes no state; the activity is opened again
        // and the timer restarted.
        if (running && currentInstanceId != -1 && currentInstanceId != instanceId) {
            // a new alarm takes over: the previous one is missed
            AlarmStateManager.setState(this, currentInstanceId, AlarmStateManager.MISSED_STATE);
        }
        currentInstanceId = instanceId;
        running = true;
        callState = readCallState();
        Intent activity = new Intent(this, MainActivity.class);
        activity.setAction(ALARM_TRIGGERED_ACTION);
        activity.putExtra(AlarmStateManager.EXTRA_INSTANCE_ID, instanceId);
        activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(activity);
        // Removing first leaves a single pending timeout, counted from now for the current
        // instance.
        handler.removeCallbacks(missedRunnable);
        handler.postDelayed(missedRunnable, MISSED_TIMEOUT_MS);
    }

    private void stop(String reason) {
        Log2.log(TAG, "stop: instance=" + currentInstanceId + ", reason=" + reason);
        // The timeout is cancelled first so a snoozed or dismissed instance is not later set to
        // missed.
        handler.removeCallbacks(missedRunnable);
        running = false;
        currentInstanceId = -1;
        // The broadcast has no target, so any receiver registered for the action gets the reason:
        // "snoozed", "missed" or "dismissed" from AlarmStateManager, or null when the STOP intent
        // had none.
        Intent done = new Intent(ALARM_DONE_ACTION);
        done.putExtra(EXTRA_REASON, reason);
        sendBroadcast(done);
        stopSelf();
    }

    private int readCallState() {
        try {
            // Reading the call state may need a phone permission; a SecurityException, like a
            // missing TelephonyManager, counts as no call.
            TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            return telephony == null ? TelephonyManager.CALL_STATE_IDLE : telephony.getCallState();
        } catch (SecurityException e) {
            return TelephonyManager.CALL_STATE_IDLE;
        }
    }

    @Override
    public void onDestroy() {
        // Clears the timer and the flag when the system destroys the service, so isRunning does
        // not stay true afterwards.
        handler.removeCallbacks(missedRunnable);
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
