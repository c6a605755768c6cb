/*
 * Manages the runway cars. On attach it places one or two cars at random positions. A timer then
 * adds a car at a screen edge after a delay of 10 to 20 seconds, drawing a new delay after each
 * spawn. Pausing stops the timer, resuming reschedules it, and detaching stops it and removes all
 * cars. Each car asks removeCar to dispose it when its run ends.
 */
package airport2;

import app.datetime.PeriodicTimer;
import app.landscape4.LandscapeDelta;
import app.random.RandomUtils;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.lib.mp.gl.landscape.core.LandscapePart;

import rs.lib.gl.actor.Actor2d;

public class RunawayCarsPart extends LandscapePart {
    private PeriodicTimer spawnTimer = new PeriodicTimer(1000, 1);
    private EventListener<Event> tickListener;

    public RunawayCarsPart(String name, String viewName) {
        super(name, viewName);
        tickListener = (e) -> {
            // Ticks are expected only between doAttach and doDetach; a tick outside that span
            // throws.
            if (!isAttached) {
                throw new RuntimeException("CarsPart is not attached");
            }
            spawnCarAtEdge();
            scheduleNextSpawn();
        };
    }

    private RunawayCarActor spawnCarAtEdge() {
        float vectorScale = getVectorScale();
        RunawayCarActor part = new RunawayCarActor();
        add(part);
        Actor2d c = part.getCar();
        c.vx = randomSpeed()* vectorScale;
        // Starts half a car width past the left edge, moving right. Half the time it is moved to
        // just past the right edge, moving left and flipped.
        c.setWorldX(-c.getWidth()/2);
        c.setWorldY(5* vectorScale);
        if (Math.random() < 0.5) {
            c.setWorldX(getView().getWidth() + c.getWidth()/2);
            c.vx = -c.vx;
            c.setFlipX(true);
        }
        part.startRun();
        return part;
    }

    private RunawayCarActor spawnCarAnywhere() {
        float vectorScale = getVectorScale();
        RunawayCarActor part = new RunawayCarActor();
        add(part);
        Actor2d car = part.getCar();
        if (car == null) {
            remove(part);
            return null;
        }
        car.vx = randomSpeed()* vectorScale;
        // x ranges from half a width left of the view to about half a width beyond its right edge,
        // so some cars start partly off-screen.
        car.setWorldX((float)(-car.getWidth()/2 + Math.floor(Math.random() * (getView().getWidth() + car.getWidth()))));
        car.setWorldY(5* vectorScale);
        if (Math.random() < 0.5) {
            car.vx = -car.vx;
            car.setFlipX(true);
        }

        part.startRun();
        return part;
    }

    private float randomSpeed() {
        // Speed in 20..70 before vectorScale is applied.
        return (float)(20.0 + Math.random() * 50.0);
    }

    private void scheduleNextSpawn() {
        // Each call draws a new delay, so resuming restarts the countdown instead of continuing
        // it.
        long ms = (long)RandomUtils.randomFloatBetween(10_000f, 20_000f);
        spawnTimer.setDelay(ms);
        spawnTimer.reset();
        spawnTimer.start();
    }

    private void populate() {
        // Yields 1 or 2.
        int n = (int)(1 + Math.floor(Math.random() * 2));
        for (int i = 0; i < n; i++) {
            spawnCarAnywhere();
        }
    }

    private void update() {
        updateLight();
    }

    private void updateLight() {

    }

    @Override
    protected void doAttach() {
        populate();
        scheduleNextSpawn();
        spawnTimer.tick.add(tickListener);
    }

    @Override
    protected void doDetach() {
        spawnTimer.stop();
        spawnTimer.tick.removeListener(tickListener);
        removeAll();
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        if (delta.all) {
            update();
        } else if (delta.lightChanged) {
            updateLight();
        }
    }

    @Override
    protected void doPlay(boolean play) {
        if (play) {
            scheduleNextSpawn();
        } else {
            spawnTimer.stop();
        }
    }

    void removeCar(RunawayCarActor part) {
        part.dispose();
    }
}
