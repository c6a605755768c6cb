/*
 * Manages one motor vessel crossing a sea channel and sounding its horn. doAttachDob builds a
 * BoatActor from the "MotorVessel" object, named "dob", inside the channel container obtained
 * through the MotorVesselSpawner parent. startFlight picks a depth, speed and start x, and runs a
 * slide tween driven by the ticker. An uncancelled finish asks the spawner to dispose the part.
 * Meanwhile a one-shot horn timer plays the horn through the spawner's SoundManager and re-arms
 * itself. The parent must be a MotorVesselSpawner.
 */
package torrivo;

import app.datetime.PeriodicTimer;
import app.device2.Assertions;
import app.landscape4.LandscapeDelta;
import app.random.RandomUtils;
import rs.lib.gl.actor.ActorSlideBehavior;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.script.Script;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class MotorVesselPart extends LandscapePart {
    private BoatActor vessel;
    private EventListener tickListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // Drives the slide tween with the ticker time.
            tween.tick(context.ticker.getTime());
        }
    };
    private ActorSlideBehavior tween;
    private Script.Listener scriptListener = new Script.Listener() {
        @Override
        public void onEvent(Script script) {
            // A cancel comes from doDetach, so only a natural finish removes the vessel.
            if (tween.isCancelled) return;
            MotorVesselSpawner parent = (MotorVesselSpawner) MotorVesselPart.this.parent;
            parent.removeVessel(MotorVesselPart.this);
        }
    };
    private int index;
    private PeriodicTimer hornTimer = new PeriodicTimer(1000, 1);
    private EventListener timerListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            playHorn();
            scheduleHorn();
        }
    };
    /**
     * Switches the horn delay from the first window (0–120 s) to the later window (120–300 s).
     */
    private boolean hornPlayed = false;

    public MotorVesselPart(int channelIndex) {
        super();
        this.index = channelIndex;
    }

    private float randomOffset() {
        // Magnitude is 2 to 4 with a random sign; through BoatActor this gives vx of 40 to 80 in
        // either direction.
        float offset = RandomUtils.randomFloatBetween(2, 4);
        if (Math.random() < 0.5) offset = -offset;
        return offset;
    }

    private void playHorn() {
        this.hornPlayed = true;
        MotorVesselSpawner parent = (MotorVesselSpawner) this.parent;
        float width = this.getView().getWidth();
        // Volume is 0.8, and pan maps screen x from 0 to width onto −1 to 1; for example, x 750 in
        // a width of 1000 gives 0.5.
        parent.getSound().startSound("yolib/motor_vessel_horn_1", 0.8f, this.vessel.getScreenX() * 2 / width - 1, 0);

    }

    private void scheduleHorn() {
        MotorVesselSpawner parent = (MotorVesselSpawner) this.parent;
        boolean enabled = this.isPlay() && parent.getSound() != null;
        // Stopped first, so pausing or a missing sound manager leaves no horn pending.
        hornTimer.stop();
        if (!(enabled)) return;
        float intervalSec = this.hornPlayed ? RandomUtils.randomFloatBetween(120, 300) : RandomUtils.randomFloatBetween(0, 120);
        long delayMs = (long) (intervalSec * 1000);
        // A 2% chance overrides the delay with 1 s.
        if (Math.random() < 0.02f) delayMs = 1000;
        hornTimer.setDelay(delayMs);
        hornTimer.reset();
        hornTimer.start();
    }

    private void updateLight() {
        DisplayObjectContainer container = this.getContainer();
        // "dob" is the name given in doAttachDob, and "body_mc" is found inside it.
        DisplayObject dob = container.getChildByNameOrNull("dob");
        DisplayObjectContainer dobContainer = (DisplayObjectContainer) dob;
        DisplayObject mc = dobContainer.getChildByNameOrNull("body_mc");
        setDistanceColorTransform(mc, this.vessel.getWorldZ(), "snow");
        DisplayObject lightMc = container.getChildByNameOrNull("light_mc");
        // light_mc is optional; when present it is shown only while the sky reports lights on, and
        // is tinted only then.
        if (lightMc == null) return;
        boolean isLightRequired = this.context.skyColorModel.isLightOn();
        lightMc.setVisible(isLightRequired);
        if (!isLightRequired) return;
        setDistanceColorTransform(lightMc, this.vessel.getWorldZ(), "light");
    }

    @Override
    protected void doAttach() {
        // The listener is added before scheduling so the first firing is handled.
        this.hornTimer.onTick.add(timerListener);
        this.scheduleHorn();
        this.context.ticker.onTick.add(tickListener);
    }

    @Override
    protected void doAttachDob() {
        MotorVesselSpawner spawner = (MotorVesselSpawner) this.parent;
        SeaLandscapePart part = spawner.getSeaPart();
        DisplayObjectContainer channelContainer = part.getChannelContainers()[this.index];

        DisplayObject dob = this.buildDobForKey("MotorVessel");
        // The name lets updateLight find this object inside the container.
        dob.name = "dob";
        this.vessel = new BoatActor(dob);
        channelContainer.addChild(this.vessel);
        this.vessel.setScale(10.5f);
        this.vessel.setProjector(spawner.getSeaPart().getParallax());
        this.dob = this.createdDob = this.vessel;
    }

    @Override
    protected void doDetach() {
        this.context.ticker.onTick.remove(tickListener);
        Script tween = this.tween;
        if (tween != null) {
            tween.cancel();
            this.tween = null;
        }
        this.hornTimer.onTick.remove(timerListener);
        this.hornTimer.stop();
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        if (delta.all || delta.lightChanged) {
            this.updateLight();
        }
    }

    @Override
    protected void doPlay(boolean play) {
        Script tween = this.tween;
        if (tween != null) {
            tween.setPlay(play);
        }
        this.scheduleHorn();
    }

    @Override
    protected boolean doSpecialEvent(String type) {
        if (Assertions.isEqual(type, "seasideMotorVesselHorn")) {
            // The event counts as handled even without sound, so it is not passed on.
            if (((MotorVesselSpawner) this.parent).getSound() == null) return true;
            this.playHorn();
            return true;
        }
        return false;
    }

    public void launch() {
        this.startFlight(false);
    }

    public void startFlight(boolean startAnywhere) {
        float vectorScale = this.getVectorScale();
        ChannelSpec spec = SeaLandscapePart.channelSpecs[this.index];
        float z = RandomUtils.randomFloatBetween(spec.minDistance, spec.maxDistance);

        this.vessel.setWorldZ(z);
        this.vessel.reflectZ();
        this.vessel.setSpeed(this.randomOffset() * vectorScale);
        this.updateLight();

        float x;
        if (startAnywhere ) {
            // A mid-flight start picks any x within the channel span.
            x = vectorScale * RandomUtils.randomFloatBetween(spec.minX, spec.maxX);
        }
        else {
            if (this.vessel.vx > 0) {
                // Otherwise the vessel starts half its width beyond the edge it enters from, so it
                // slides in from off-screen.
                x = spec.minX * vectorScale - this.vessel.getWidth() / 2;
            }
            else {
                x = spec.maxX * vectorScale + this.vessel.getWidth() / 2;
            }
        }
        this.vessel.setScreenX(x);

        float positionY = SeaLandscapePart.horizonY;
        positionY *= vectorScale;
        this.vessel.setWorldY(positionY);

        ActorSlideBehavior tween = new ActorSlideBehavior(this.vessel);
        this.tween = tween;
        // The tween spans the channel edges without any fade margin.
        tween.startX = spec.minX * vectorScale;
        tween.endX = spec.maxX * vectorScale;
        tween.onFinishCallback = scriptListener;
        tween.setPlay(this.isPlay());
        tween.start();
        this.vessel.setVisible(true);
    }
}
