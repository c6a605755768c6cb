/*
 * Holds one runway car. It builds the car's display actor with a beacon light child, ticks the
 * car, its run script and the beacon on every ticker frame, and recolours them when the light
 * changes. startRun slides the car across the view. When that script ends without being cancelled,
 * the finish listener asks the parent RunawayCarsPart to dispose this part.
 */
package airport2;

import rs.lib.gl.actor.ActorSlideBehavior;
import rs.lib.gl.actor.Actor2d;

import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.pixi.TextureQuad;
import rs.lib.script.Script;

import app.landscape4.LandscapeDelta;

import yo.lib.gl.effects.beaconLight.BeaconLight;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class RunawayCarActor extends LandscapePart {
    private Actor2d car;
    private Script runScript;
    private EventListener<Event> tickListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            // runScript is ticked with no null check, so startRun must run before the first frame;
            // both spawners call it right after add.
            long dt = context.ticker.deltaMs;
            car.tick(dt);
            runScript.tick(dt);
            beacon.tick(dt);

        }
    };
    private BeaconLight beacon;
    private Script.FinishListener finishListener = new Script.FinishListener() {
        @Override
        public void onEvent(Script script) {
            // A cancelled script was replaced by startRun or ended by doDetach, so the car must
            // not be disposed here.
            if (runScript.isCancelled) {
                return;
            }
            ((RunawayCarsPart) parent).removeCar(RunawayCarActor.this);
        }
    };

    private void updateLight() {
        // The car is tinted for distance 200, and the beacon gets its fixed base colour multiplied
        // by the "light" transform for distance 100.
        setDistanceColorTransform(car.content, 200);
        float[] ctv = beacon.ctv;
        int color = 0xffb834;
        ColorUtils.setColor(ctv, color);
        float[] tmp = Stage.Companion.getInstance().getV2();
        context.applyColorTransform(tmp, 100, "light");
        ColorUtils.multiply(ctv, tmp);
        beacon.ctvUpdated();
    }

    public Actor2d getCar() {
        return car;
    }

    @Override
    protected void doAttachDob() {
        DisplayObject dob = buildDobForKey("RunawayCar");
        // With no asset, car stays null and no tick listener is added; getCar then returns null,
        // which spawnCarAnywhere checks for.
        if (dob == null) {
            return;
        }
        car = new Actor2d(dob);
        createdDob = car;
        parent.getContainer().addChild(car);

        TextureQuad lamp = (TextureQuad)buildDobForKey("BeaconLight_Lamp");
        TextureQuad ray = (TextureQuad)buildDobForKey("BeaconLight_Ray");

        ray.setFiltering(2);
        beacon = new BeaconLight(lamp, ray);
        car.addChild(beacon);
        beacon.name = "beaconLight_mc";
        beacon.setVectorScale(getVectorScale());
        beacon.setRayLength(106.66667f);
        beacon.setAngleDelta(20);
        float sx = 0.93333334f;
        float sy = 0.93333334f;
        beacon.setY(-14 * getVectorScale());
        beacon.setScaleX(sx);
        beacon.setScaleY(sy);
        updateLight();
        // The listener is added only after car and beacon exist, and doDetach removes it.
        context.ticker.onTick.add(tickListener);
    }

    @Override
    protected void doDetach () {
        context.ticker.onTick.removeListener(tickListener);
        if (runScript != null) {
            runScript.cancel();
            runScript = null;
        }
        if (beacon != null) {
            beacon.dispose();
        }
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        if (delta.all || delta.lightChanged) {
            updateLight();
        }
    }

    @Override
    protected void doPlay (boolean v) {
        Script worker = runScript;
        if (worker != null) {
            worker.setPlay(v);
        }
    }

    public void startRun() {
        // Cancelling first keeps a single script moving the car; the finish listener ignores the
        // cancelled one.
        if (runScript != null) {
            runScript.cancel();
        }

        ActorSlideBehavior worker = new ActorSlideBehavior(car);
        worker.startX = 0;
        worker.endX = getView().getWidth();
        runScript = worker;
        worker.setPlay(isPlay());
        worker.onFinishCallback = finishListener;
        worker.start();
    }
}
