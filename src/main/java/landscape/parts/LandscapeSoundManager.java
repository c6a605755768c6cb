/*
 * Runs the landscape's ambient audio. It has one shared sound context with a timer queue,
 * controllers for wind, birds, dogs, roosters and crickets, and a looping background sound. start
 * subscribes to context changes and makes the first update. Later updates run on full or weather
 * changes, and on moment changes flagged astro. Each update refreshes the sound context from the
 * landscape context before any controller reads it.
 */
package landscape.parts;

import app.assets.AssetManager2;
import app.datetime.SoundTimerQueue;
import app.landscape4.LandscapeContext;
import app.landscape4.LandscapeDelta;
import app.moment.DeltaFlags;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.ValueEvent;
import sound.SingleSound;
import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.sound.BirdMultiSoundController1;
import yo.lib.sound.CricketSoundController;
import yo.lib.sound.DogMultiSoundController;
import yo.lib.sound.UniversalSoundContext;
import yo.lib.sound.WindSoundController;

public class LandscapeSoundManager {
    private LandscapeContext context;
    private UniversalSoundContext soundContext;
    private WindSoundController windSound;
    private BirdMultiSoundController1 birdSound;
    private DogMultiSoundController dogSound;
    private RoosterSoundController roosterSound;
    private CricketSoundController cricketSound;
    private SingleSound loopSound;

    public LandscapeSoundManager(LandscapeContext context, DynamicWindModel dynamicWindModel) {
        this.context = context;
        AssetManager2 assets = context.soundManager;
        soundContext = new UniversalSoundContext(assets, context);
        // RoosterSoundController queues its delayed sounds on this timer queue.
        soundContext.timerQueue = new SoundTimerQueue();
        windSound = new WindSoundController(soundContext, dynamicWindModel);
        birdSound = new BirdMultiSoundController1(soundContext);
        dogSound = new DogMultiSoundController(soundContext);
        roosterSound = new RoosterSoundController(soundContext);
        cricketSound = new CricketSoundController(soundContext);
        // The loop sound is registered with priority 5.
        SingleSound loopSound = new SingleSound(assets, "yolib/naked_loop_2.ogg");
        loopSound.index = 5;
        this.loopSound = loopSound;
        soundContext.add(loopSound);
    }

    public void dispose() {
        // Removes the listener added in start. The wind controller and the sound context are then
        // disposed; the loop sound was added to that context.
        context.onChange.remove(listener);
        windSound.dispose();
        windSound = null;
        soundContext.dispose();
        soundContext = null;
    }

    public void setPlay(boolean play) {
        soundContext.setPlay(play);
    }

    public void start() {
        context.onChange.add(listener);
        updateSounds();
    }

    private EventListener<Event> listener = event -> onContextChanged(event);

    private void onContextChanged(Event event) {
        // The cast requires each onChange event to be a DeltaEvent that carries a LandscapeDelta;
        // any other event type throws.
        LandscapeDelta delta = (LandscapeDelta) ((DeltaEvent) event).delta;
        if (delta.all || delta.weatherChanged) {
            updateSounds();
            return;
        }

        DeltaFlags momentDelta = delta.momentDelta;
        // A null momentDelta is skipped, and only an astro change updates the sounds.
        if (momentDelta != null && momentDelta.astro) {
            updateSounds();
        }
    }

    private void updateSounds() {
        // The context is read first so that controllers see current values, such as the sun
        // elevation the rooster controller uses.
        soundContext.readLandscapeContext();
        windSound.update();
        SingleSound loopSound = this.loopSound;
        // The loop settings are applied again on every update: looping on, pan centered, volume
        // 0.04.
        loopSound.setLoop(true);
        loopSound.setPan(0);
        loopSound.setVolume(0.04f);
        birdSound.update();
        dogSound.update();
        roosterSound.update();
        cricketSound.update();
    }
}
