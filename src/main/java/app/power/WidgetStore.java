/*
 * Keeps one static MediaPlayer and a vibrating flag shared by all calls, so at most one sound
 * plays at a time. Each play method first calls stop, then prepares a new player through start,
 * which sets alarm usage, looping and audio focus. stop releases the player, gives up focus and
 * cancels vibration only if this class started it. A player that fails to load or prepare is
 * released and never stored.
 */
package app.power;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import app.alarm.model.AlarmRecord;
import app.config2.Log2;

/**
 * Alarm ringtone player: plays a sound file or the alarm's ringtone in a loop on the alarm
 * stream (quietly while a call is in progress), vibrates when the alarm asks for it, and stops
 * everything again.
 */
public final class WidgetStore {
    private static final String TAG = "AlarmRingtonePlayer";
    /**
     * Off 500 ms, then on 500 ms.
     */
    private static final long[] VIBRATE_PATTERN = new long[]{500, 500};
    /** Volume used while the phone is in a call. */
    private static final float IN_CALL_VOLUME = 0.125f;

    /**
     * The playing player, or null; only start sets it and only stop clears it.
     */
    private static MediaPlayer mediaPlayer;
    private static boolean vibrating;

    private WidgetStore() {
    }

    /** Plays the sound file at this path. */
    public static void playPath(Context context, String path, boolean lowVolume) {
        // Stopping first means a null path still silences whatever was playing.
        stop(context);
        if (path == null) {
            return;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            start(context, player, lowVolume);
        } catch (Exception e) {
            Log2.log(TAG, "playPath: " + path + " failed, " + e);
            player.release();
        }
    }

    /**
     * Plays the alarm's ringtone; the silent Uri plays nothing. A ringtone that can't be opened
     * falls back to the system's default alarm sound.
     */
    public static void playAlarm(Context context, AlarmRecord alarm, boolean lowVolume) {
        stop(context);
        Uri uri = alarm.ringtone;
        // A null or silent ringtone plays nothing, but the vibration below can still run.
        if (uri != null && !AlarmRecord.SILENT_URI.equals(uri)) {
            MediaPlayer player = new MediaPlayer();
            try {
                player.setDataSource(context, uri);
                start(context, player, lowVolume);
            } catch (Exception e) {
                Log2.log(TAG, "playAlarm: " + uri + " failed, " + e + ", using the default alarm sound");
                player.release();
                // Only a failure of the chosen ringtone falls back; if the default fails too, the
                // alarm makes no sound.
                Uri fallback = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                if (fallback != null) {
                    MediaPlayer fallbackPlayer = new MediaPlayer();
                    try {
                        fallbackPlayer.setDataSource(context, fallback);
                        start(context, fallbackPlayer, lowVolume);
                    } catch (Exception e2) {
                        Log2.log(TAG, "playAlarm: default alarm sound failed, " + e2);
                        fallbackPlayer.release();
                    }
                }
            }
        }
        if (alarm.vibrate) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // Repeat index 0 restarts the pattern from its start, so vibration runs until stop
                // cancels it.
                vibrator.vibrate(VIBRATE_PATTERN, 0);
                vibrating = true;
            }
        }
    }

    private static void start(Context context, MediaPlayer player, boolean lowVolume) throws Exception {
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        if (lowVolume) {
            player.setVolume(IN_CALL_VOLUME, IN_CALL_VOLUME);
        }
        player.setLooping(true);
        // prepare is synchronous, so a bad source throws here and the caller releases the player
        // before it is stored.
        player.prepare();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null) {
            // Transient focus with no listener; stop gives it up with abandonAudioFocus(null).
            audio.requestAudioFocus(null, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        player.start();
        mediaPlayer = player;
    }

    /** Stops the ringtone and the vibration. */
    public static void stop(Context context) {
        // Stops both in any state; with nothing playing or vibrating it does nothing.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audio != null) {
                audio.abandonAudioFocus(null);
            }
        }
        if (vibrating) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.cancel();
            }
            vibrating = false;
        }
    }
}
