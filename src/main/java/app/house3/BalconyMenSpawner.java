/*
 * Runs one figure at a time on a balcony: a timer, or the special event "r", creates a man and
 * plays a ManBalconyScript on him. When that script finishes, the man is disposed and the next
 * random delay starts. The timer is created in doStart, so doStart must come before doAttach,
 * because updateNextSpawn dereferences spawnTimer. The man field doubles as the busy flag that
 * blocks overlapping spawns.
 */
package app.house3;

import app.config2.FloatRange;
import app.landscape.content.TownLandscape;
import app.log.Log;
import app.random.RandomUtils;
import app.device2.Assertions;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.script.Script;
import rs.lib.script.ScriptTimer;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManBalconyScript;
import yo.lib.gl.town.street.WelriVex;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class BalconyMenSpawner extends LandscapePart {
    private EventListener finishListener;
    /**
     * The delay is drawn between 1000 and 600000 (10 * 60 * 1000) in the timer's units.
     */
    private static FloatRange spawnInterval = new FloatRange(1000, 10 * 60 * 1000);
    private Script.FinishListener timerCallback;
    private ScriptTimer spawnTimer;
    private Man man;

    public BalconyMenSpawner() {
        BalconyMenSpawner self = this;
        this.timerCallback = script -> self.onTimerFinished(script);

        this.finishListener = new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                Script.FinishEvent e = (Script.FinishEvent)event;
                e.script.onFinishSignal.remove3(finishListener);
                // The man may already be disposed by other code, so dispose is only called when
                // needed; nulling man frees the balcony for updateNextSpawn.
                if (!man.isDisposed()) man.dispose();
                man = null;
                updateNextSpawn();
            }
        };
    }

    private Man createMan() {
        return ((TownLandscape)getLandscape()).getWelriVex().getMenController().randomise(1);
    }

    private void onTimerFinished (Script script) {
        // A cancelled timer also finishes, so without this check a cancel would spawn a man.
        if (script.isCancelled) return;
        spawn();
        updateNextSpawn();
    }

    private void spawnOnEvent() {
        spawn();
    }

    private void spawn() {
        // A second request, such as an "r" event while a man is out, is logged and dropped.
        if (man != null) {
            Log.warn("Balcony.spawn(), Balcony is busy");
            return;
        }
        float vectorScale = getVectorScale();
        Man man = createMan();
        // At a vector scale of 2, the man starts at x 80 and y 418, and the script ends him at x
        // 20.
        int startX = (int)(40 * vectorScale);
        man.setProjector(null);
        man.setScreenX(startX);
        man.setScreenY(209 * vectorScale);
        man.setScale((float) (man.getScale() * 0.9));
        man.setZOrderUpdateEnabled(false);
        getContainer().addChildAt(man, 0);
        this.man = man;

        ManBalconyScript script = new ManBalconyScript(man);
        script.startX = startX;
        script.endX = (int)(10 * vectorScale);
        script.onFinishSignal.add2(finishListener);
        man.runScript(script);
    }

    private void updateNextSpawn() {
        // Once a man is out, this cancels the timer instead, so the next delay only starts from
        // finishListener.
        boolean needSpawn = WelriVex.SPAWN_MEN && man == null && isPlay();
        if (needSpawn) {
            if (spawnTimer.isRunning) spawnTimer.cancel();
            spawnTimer.setDelay((long)RandomUtils.randomFloatInRange(spawnInterval));
            spawnTimer.setPlay(true);
            spawnTimer.start();
        }
        else {
            if (spawnTimer.isRunning) spawnTimer.cancel();
        }
    }

    @Override
    protected void doAttach() {
        updateNextSpawn();
    }

    @Override
    protected void doDetach() {
        if (spawnTimer.isRunning) spawnTimer.cancel();
        if (man != null) {
            man.dispose();
            man = null;
        }
    }

    @Override
    protected void doDispose() {
        // If doStart never ran, there is no timer to release.
        if (!isStarted) {
            return;
        }
        spawnTimer.onFinishCallback = null;
        spawnTimer = null;
    }

    @Override
    protected boolean doSpecialEvent(String type) {
        // Spawns at once but does not restart the timer, so a pending timer may later hit the busy
        // check.
        if (Assertions.isEqual(type, "r")) {
            spawnOnEvent();
            return true;
        }
        return false;
    }

    @Override
    protected void doStart() {
        spawnTimer = new ScriptTimer();
        spawnTimer.setTicker(context.ticker);
        spawnTimer.onFinishCallback = timerCallback;
    }
}
