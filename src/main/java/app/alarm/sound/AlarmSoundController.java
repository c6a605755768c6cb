/*
 * Starts and stops alarm sound for one alarm at a time. The default ringtone URI is played by an
 * AnimalSoundPlayer built on the shared SoundEngine, and any other sound is handed to WidgetStore.
 * The ringing flag records that something was started, so stop() knows to tear down both the
 * player and WidgetStore playback. release() disposes the engine, so no play call should follow
 * it.
 */
package app.alarm.sound;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.config2.Analytics;
import app.config2.DebugFlags;
import app.device2.Assertions;
import app.power.WidgetStore;

import app.config2.Log2;

import app.alarm.model.AlarmRecord;

import sound.SoundEngine;

import java.util.HashMap;
import java.util.Map;

import yo.alarm.lib.AlarmService;
import yo.host.ui.alarm.RingtonePickerActivity;

public class AlarmSoundController {

    private final Context context;
    private AlarmRecord alarm;
    private boolean ringing;
    private AnimalSoundPlayer player;
    private final SoundEngine soundChannel;

    public AlarmSoundController(Context context) {
        this.context = context;

        this.soundChannel = new SoundEngine("sound");
    }

    public void release() {
        stop();

        if (alarm != null && player != null && ringing) {
            player.stop();
            player = null;
        }

        soundChannel.dispose();
    }

    /**
     * For the default ringtone the player is built with soundEnabled false, which skips
     * AnimalSoundPlayer's 15-second fade-in so sounds start at full strength, and without
     * vibration. Other URIs are resolved through the content resolver to a file path from the DATA
     * column. ringing is set even when the query returns no cursor.
     */
    public void playUri(Uri uri) {
        if (DebugFlags.verbose) {
            Log2.logTag("AlarmSoundController", "play: %s", uri);
        }

        if (RingtonePickerActivity.defaultRingtoneUri.equals(uri)) {
            if (player != null) {
                player.stop();
            }

            player = new AnimalSoundPlayer(soundChannel);
            player.lowVolume = false;
            player.vibrate = false;
            player.soundEnabled = false;
            player.start();

        } else {
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(uri, null, null, null, null);

            if (cursor != null) {
                String path;
                try {
                    cursor.moveToFirst();
                    path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                    if (DebugFlags.verbose) {
                        Log2.logFormat("play: path=%s", path);
                    }
                } finally {
                    cursor.close();
                }

                WidgetStore.playPath(context, path, false);
            }
        }

        ringing = true;
    }

    public void playAlarm(AlarmRecord alarm) {
        Log2.logTag("AlarmSoundController", "play: instance id %d", alarm.id);

        // Asserts that stop() has run since the previous play.
        Assertions.checkFalse(ringing, "Already ringing");

        Map<String, String> params = new HashMap<String, String>();
        params.put("action", "ring");
        Analytics.logEvent("alarmClock", params);

        this.alarm = alarm;

        // A nonzero call state plays at low volume; for the animal player that is 0.125 of full
        // volume.
        boolean lowVolume = AlarmService.getCallState() != 0;

        if (RingtonePickerActivity.defaultRingtoneUri.equals(alarm.ringtone)) {
            if (player != null) {
                player.stop();
            }

            player = new AnimalSoundPlayer(soundChannel);
            player.lowVolume = lowVolume;
            player.vibrate = alarm.vibrate;
            player.start();

        } else {
            WidgetStore.playAlarm(context, alarm, lowVolume);
        }

        ringing = true;
    }

    public void stop() {
        Log2.logTag("AlarmSoundController", "stop: isRinging=%b", ringing);

        // Returns at once when nothing is ringing, so calling it twice does no harm.
        if (!ringing) {
            return;
        }

        ringing = false;

        if (player != null) {
            player.stop();
            player = null;
        }

        // Stops WidgetStore playback whichever path started the sound.
        WidgetStore.stop(context);

        alarm = null;
    }
}
