/*
 * Drives the landscape's ambient sounds. It creates wind, bird, pond and cricket controllers plus
 * a looping brook sound on one shared sound context, and refreshes them all whenever the landscape
 * context changes. start() must be called after construction; it subscribes to change events and
 * runs the first refresh. dispose() unsubscribes and releases the wind controller and the sound
 * context, after which setPlay must not be called.
 */
package landscape;

import app.assets.AssetManager2;
import app.datetime.SoundTimerQueue;
import app.landscape4.LandscapeContext;
import app.landscape4.LandscapeDelta;

import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.ValueEvent;

import sound.SingleSound;

import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.sound.BirdMultiSoundController1;
import yo.lib.sound.CricketSoundController;
import yo.lib.sound.PondSoundController;
import yo.lib.sound.UniversalSoundContext;
import yo.lib.sound.WindSoundController;

public class LandscapeSoundController {

    /**
     * Sound context shared by the controllers.
     */
    private UniversalSoundContext soundContext;

    /**
     * Wind sound controller.
     */
    private WindSoundController windController;

    /**
     * Bird sound controller.
     */
    private BirdMultiSoundController1 birdController;
    private PondSoundController pondController;
    private SingleSound brookSound;
    private CricketSoundController cricketController;

    /**
     * Landscape context provider.
     */
    private LandscapeContext soundHost;

    /**
     * Refreshes on a full or weather change; otherwise it refreshes only when the change carries a
     * moment delta, and all other changes are ignored.
     */
    private EventListener<Event> updateListener = event -> {
        LandscapeDelta delta = (LandscapeDelta) ((DeltaEvent) event).delta;
        if (!delta.all && !delta.weatherChanged) {
            if (delta.momentDelta != null) {
                updateSounds();
            }
        } else {
            updateSounds();
        }
    };


    public LandscapeSoundController(LandscapeContext host, DynamicWindModel windModel) {
        soundHost = host;
        // host.soundManager must be non-null, which ForegroundLandscape checks before creating
        // this controller.
        AssetManager2 assetManager = host.soundManager;
        soundContext = new UniversalSoundContext(assetManager, soundHost);
        soundContext.timerQueue = new SoundTimerQueue();
        windController = new WindSoundController(soundContext, windModel);
        birdController = new BirdMultiSoundController1(soundContext);
        pondController = new PondSoundController(soundContext);
        cricketController = new CricketSoundController(soundContext);
        SingleSound sound = new SingleSound(assetManager, "yolib/brook_loop_1.ogg");
        sound.loopCount = 1;
        this.brookSound = sound;
        soundContext.add(this.brookSound);
    }

    private void updateSounds() {
        float temperature;
        UniversalSoundContext soundContext = this.soundContext;
        // Pulls fresh values from the landscape context before any controller update reads them.
        soundContext.readLandscapeContext();
        windController.update();
        SingleSound sound = brookSound;
        // The brook is silent when it is -2 degrees or colder
        if (Float.isNaN(soundContext.tem) || (temperature = soundContext.tem) > -2) {
            temperature =  1;
        } else {
            temperature = Float.NaN;
        }
        boolean enable = !Float.isNaN(temperature);
        sound.setPlaying(enable);
        if (enable) sound.setPan(1f);
        // With the multiplier at 1, the volume is 0.2 * 1 * 4 = 0.8, with pan set to 1.
        if (enable) sound.setVolume(0.2f * temperature * 4);
        birdController.update();
        pondController.update();
        cricketController.update();
    }

    public void dispose() {
        soundHost.onChange.removeListener(updateListener);
        windController.dispose();
        windController = null;
        soundContext.dispose();
        soundContext = null;
    }

    public void setPlay(boolean play) {
        soundContext.setPlay(play);
    }

    public void start() {
        soundHost.onChange.addListener(updateListener);
        updateSounds();
    }
}
