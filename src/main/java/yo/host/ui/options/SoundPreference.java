/*
 * Provides a preference row with a seek bar that sets the app's sound volume and previews it.
 * Progress is read as a percentage and applied as progress divided by 100 to a sound engine
 * playing a rain loop. Touching the bar starts the preview, and ticks from a 5000L timer stop it.
 * savedVolume holds the value while no seek bar is bound and carries it across rebinding.
 * onDetached and the public stopPreview release the engine.
 */
package yo.host.ui.options;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import app.datetime.PeriodicTimer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import sound.SingleSound;
import sound.SoundEngine;
import yo.app.R;

public class SoundPreference extends Preference {
    private SeekBar seekBar;
    private SoundEngine soundPlayer;
    private SingleSound soundTrack;
    private PeriodicTimer playbackTimer;
    private TextView soundNameView;
    /**
     * Volume in seek bar units, used before binding and copied from the old bar when the view is
     * rebound.
     */
    private int savedVolume = 0;

    public SoundPreference(Context context) {
        super(context);
    }

    public SoundPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing until a preview track exists. The scale goes on the engine, not the track,
     * whose own volume stays at 0.6; for example, progress 40 gives scale 0.4.
     */
    private void applyVolume() {
        if (soundTrack == null) return;
        float volume = seekBar.getProgress() / 100f;
        soundPlayer.setScale(volume);
    }

    /**
     * Creates the engine and track on first use and reuses them until stopPreview. It relies on
     * playbackTimer, which is created in onBindViewHolder. Each call restarts the timer, so the
     * preview runs on while the user keeps touching.
     */
    private void startPreview() {
        if (soundPlayer == null) {
            soundPlayer = new SoundEngine("sound");
        }

        if (soundTrack == null) {
            soundTrack = new SingleSound(soundPlayer, "yolib/rain_universal1.ogg");
            soundTrack.setVolume(0.6f);
            applyVolume();
        }
        soundTrack.setPlaying(true);
        playbackTimer.start();
    }

    /**
     * Releases the track and engine and clears both fields, so the next preview builds new ones.
     * SettingsFragment.saveSettings calls this on pause.
     */
    public void stopPreview() {
        if (soundTrack != null) {
            soundTrack.setPlaying(false);
            soundTrack.play();
            soundTrack = null;
        }
        if (soundPlayer != null) {
            soundPlayer.dispose();
            soundPlayer = null;
        }
    }

    /**
     * Before binding there is no seek bar, so the last saved value is returned.
     */
    public int getVolume() {
        if (seekBar == null) return savedVolume;
        return seekBar.getProgress();
    }

    /**
     * Stores the value. A preview starts only when a seek bar is bound and its progress actually
     * changes.
     */
    public void setVolume(int volume) {
        setSavedVolume(volume);
        if(seekBar == null) return;
        if(seekBar.getProgress() == volume) return;
        seekBar.setProgress(volume);
        startPreview();
    }

    public void setSavedVolume(int volume) {
        if(savedVolume == volume) return;
        savedVolume = volume;
    }

    /**
     * On rebinding, the old bar's progress is copied into savedVolume and its listener removed
     * before the new bar takes that progress. This keeps the value when views are recycled. The
     * timer is created only once.
     */
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View view =  holder.itemView;

        if (seekBar != null) {
            savedVolume = seekBar.getProgress();
            seekBar.setOnSeekBarChangeListener(null);
        }
        seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        seekBar.setProgress(savedVolume);
        seekBar.setOnSeekBarChangeListener(seekListener);
        // The key listener returns false, so key events continue to the seek bar's default
        // handling.
        seekBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });
        soundNameView = (TextView) view.findViewById(R.id.soundName);
        soundNameView.setText(getTitle());

        if (playbackTimer == null) {
            playbackTimer = new PeriodicTimer(5000L, 1);
            playbackTimer.onTick.add(soundEndListener);
        }
    }

    /**
     * Stops sound and disposes of the timer when the row leaves the screen. The next bind creates
     * a new timer.
     */
    @Override public void onDetached() {
        super.onDetached();
        stopPreview();
        if (playbackTimer != null) {
            playbackTimer.onTick.remove(soundEndListener);
            playbackTimer.dispose();
            playbackTimer = null;
        }
    }

    /**
     * Volume follows every progress change, whether from the user or from code. A touch on the bar
     * starts the preview.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            applyVolume();
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
            startPreview();
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Stops playback on a timer tick, ending the preview after the timer's interval. The track and
     * engine are kept for reuse.
     */
    private EventListener<Event> soundEndListener = new EventListener<Event>() {
        @Override public void onEvent(Event event) {
            if (soundTrack != null) {
                soundTrack.setPlaying(false);
            }
        }
    };

}
