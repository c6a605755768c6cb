/*
 * Base for alarm sounds. start() takes transient audio focus on the alarm stream, starts repeating
 * vibration when allowed, creates the SoundManager and activates the timer queue before calling
 * onStart. stop() undoes these steps after onStop. The playing flag makes repeated start or stop
 * calls do nothing.
 */
package app.alarm.sound;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

import app.datetime.SoundTimerQueue;

import core.AppContext;

import sound.SoundManager;
import sound.SoundEngine;

public abstract class BaseAlarmSound {
    private static final long[] VIBRATE_PATTERN = new long[]{500, 500};
    protected SoundEngine host;
    public boolean lowVolume = false;
    public boolean vibrate = false;
    public boolean soundEnabled = true;
    protected SoundTimerQueue notifier;
    protected boolean playing;
    protected SoundManager focus;

    public BaseAlarmSound(SoundEngine controller) {
        host = controller;
        notifier = new SoundTimerQueue();
    }

    /**
     * Silent ringer mode returns false here, which suppresses vibration.
     */
    private static boolean isAudibleMode(AudioManager audioManager) {
        return audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
    }

    protected abstract void onStart();

    protected abstract void onStop();

    public float getVolume() {
        // Low volume is one eighth of full volume.
        return lowVolume ? 0.125f : 1.0f;
    }

    private static AudioManager getAudioManager() {
        return (AudioManager) AppContext.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public void start() {
        if (playing) {
            return;
        }

        playing = true;
        getAudioManager().requestAudioFocus(null, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        Context context = AppContext.getInstance().getContext();
        AudioManager audio = getAudioManager();
        boolean vibrateAllowed = vibrate && isAudibleMode(audio);
        if (vibrateAllowed) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // The pattern waits 500 ms, then vibrates for 500 ms, and repeats from index 0 until
            // cancel() in stop().
            vibrator.vibrate(VIBRATE_PATTERN, 0);
        }

        // Must exist before onStart, since subclasses start their sounds through focus.
        focus = new SoundManager(host, AudioManager.STREAM_ALARM);
        notifier.setActive(true);
        onStart();
    }

    public void stop() {
        if (!playing) {
            return;
        }

        playing = false;
        // onStop runs before the queue is deactivated and focus is cleared, so subclasses can
        // still remove their pending actions.
        onStop();
        getAudioManager().abandonAudioFocus(null);
        Vibrator v = (Vibrator) AppContext.getInstance().getContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.cancel();
        notifier.setActive(false);
        focus.stop();
        focus = null;
    }
}
