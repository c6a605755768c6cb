package app.alarm.sound;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import core.AppContext;
import sound.SoundEngine;

/**
 * Alarm ringing (job 25): the alarm sound vibrates while it plays (ringer in normal mode) and
 * stops vibrating when stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class AnimalSoundPlayerTest {
    @Test
    public void vibratesBetweenStartAndStop() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        // The alarm sound asks the app context (set up by the first test of the process).
        Context context = AppContext.getInstance().getContext();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        AnimalSoundPlayer player = new AnimalSoundPlayer(new SoundEngine("sound"));
        player.vibrate = true;
        player.soundEnabled = false;
        player.start();
        assertTrue(shadowOf(vibrator).isVibrating());
        player.stop();
        assertFalse(shadowOf(vibrator).isVibrating());
    }
}
