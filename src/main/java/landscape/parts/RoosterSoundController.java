/*
 * Plays rooster or goat sounds in daylight, chaining one delayed sound after another on the sound
 * context's timer queue. update turns sun elevation into a level that scales the delay, and
 * reschedules only when that level changes. A NaN level cancels the pending sound and schedules
 * none, which stops the chain.
 */
package landscape.parts;

import app.datetime.DelayedAction;
import app.math.HexUtil;
import app.math.MathUtils;
import app.random.RandomUtils;

import yo.lib.sound.MultiSoundController;
import yo.lib.sound.UniversalSoundContext;

public class RoosterSoundController extends MultiSoundController {

    private float lastSunLevel = Float.NaN;
    private DelayedAction pendingTask;

    public RoosterSoundController(UniversalSoundContext uiSoundContext) {
        super(uiSoundContext);
    }

    private void scheduleSound() {
        // The delay is up to twice the level in seconds. At level 100 it ranges from 0 to 200000
        // ms.
        long delay = (long) (lastSunLevel * 1000f * Math.random() * 2.0);
        String soundName;
        float choice = (float) Math.random();
        // About 90% of picks are a rooster sound numbered by randomIntBetween(1, 3); the rest are
        // the goat.
        if (choice < 0.9) {
            soundName = "rooster-" + HexUtil.padTwoDigits(RandomUtils.randomIntBetween(1, 3));
        } else if (choice < 1.0) {
            soundName = "goat";
        } else {
            soundName = "";
        }
        String soundPath = "yolib/" + soundName;
        DelayedAction task = new DelayedAction(delay) {
            @Override
            public void run(boolean isCanceled) {
                // pendingTask is cleared before anything else. A canceled run ends the chain, and
                // a completed one plays at volume 0.2 to 0.6 and queues the next sound.
                pendingTask = null;
                if (isCanceled) return;
                float pan = RandomUtils.randomFloatBetween(-1, 1);
                float volume = (float) (0.05 + Math.random() * 0.10);
                myPool.play(soundPath, 4 * volume, pan, 0);
                scheduleSound();
            }
        };

        pendingTask = task;
        mySoundContext.timerQueue.add(task);
    }

    public void update() {
        float value = Float.NaN;
        // Only a positive elevation produces a level. Unknown or non-positive elevations leave it
        // NaN.
        if (!Double.isNaN(mySoundContext.sunElevation)) {
            double elevation = mySoundContext.sunElevation;
            if (elevation > 0) {
                value = 100 * MathUtils.interpolate((float) elevation, 0, 8, 10, 1);
            }
        }
        // NaN never equals NaN, so a steady NaN still passes this check, removes any pending task
        // and schedules nothing.
        if (lastSunLevel == value) {
            return;
        }

        lastSunLevel = value;
        DelayedAction task = pendingTask;
        if (task != null) {
            mySoundContext.timerQueue.remove(task);
        }
        if (!Float.isNaN(value)) {
            scheduleSound();
        }
    }
}
