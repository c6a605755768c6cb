/*
 * Keeps a cricket sound in step with a landscape. The constructor builds a sound context from the
 * landscape's sound manager and a cricket controller on top of it. start() subscribes to onChange
 * and runs one update; after that, updates run only for deltas that touch everything, the weather,
 * or the astronomical moment. dispose() unsubscribes and drops the sound context.
 */
package landscapes;

import app.landscape4.LandscapeContext;
import app.landscape4.LandscapeDelta;

import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.ValueEvent;

import yo.lib.sound.CricketSoundController;
import yo.lib.sound.UniversalSoundContext;

public class SoundBinding {
    private UniversalSoundContext soundContext;
    private LandscapeContext landscapeContext;
    private CricketSoundController cricket;

    public SoundBinding(LandscapeContext landscapeContext) {
        this.landscapeContext = landscapeContext;
        this.soundContext = new UniversalSoundContext(landscapeContext.soundManager, landscapeContext);
        this.cricket = new CricketSoundController(this.soundContext);
    }

    private void updateSound() {
        this.soundContext.readLandscapeContext();
        this.cricket.update();
    }

    public void dispose() {
        this.landscapeContext.onChange.remove3(this.listener);
        this.soundContext.dispose();
        this.soundContext = null;
    }

    private EventListener<Event> listener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            SoundBinding.this.updateSound2(event);
        }
    };

    public void setPlaying(boolean value) {
        this.soundContext.setPlay(value);
    }

    private void updateSound2(Event event) {
        // Returns early once dispose has cleared the context.
        if (this.soundContext == null) return;
        // Assumes every onChange event is a DeltaEvent carrying a LandscapeDelta; any other event
        // throws ClassCastException.
        LandscapeDelta delta = (LandscapeDelta) ((DeltaEvent) event).delta;
        if (delta.all || delta.weatherChanged) {
            this.updateSound();
        } else if (delta.momentDelta != null && delta.momentDelta.astro) {
            this.updateSound();
        }
    }

    public void start() {
        // Subscribes first, then updates once so the sound reflects the current state without
        // waiting for a change.
        this.landscapeContext.onChange.add2(this.listener);
        this.updateSound();
    }


}
