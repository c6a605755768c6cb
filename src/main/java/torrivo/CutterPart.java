/*
 * Manages one cutter boat crossing one sea channel. doAttachDob builds a BoatActor inside the
 * channel container that the SeaLandscapePart exposes through the CutterSpawner parent. launch or
 * startFlight then picks a depth, speed and start x, and runs an ActorSlideBehavior driven by the
 * landscape ticker. When that script finishes without being cancelled, the part asks its spawner
 * to dispose it. The parent must be a CutterSpawner, and startFlight needs doAttachDob to have
 * built the boat.
 */
package torrivo;

import app.assets.Clip;
import app.landscape4.LandscapeDelta;
import app.random.RandomUtils;
import rs.lib.gl.actor.ActorSlideBehavior;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.TextureQuad;
import rs.lib.script.Script;
import sound.SingleSound;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class CutterPart extends LandscapePart {
    private BoatActor boat;
    private int index;
    private EventListener tickListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // Advances the slide script with the ticker time; flyScript is only set by
            // startFlight.
            flyScript.tick(context.ticker.getTime());
        }
    };
    private Script flyScript;
    private SingleSound sound;
    private Script.Listener scriptListener = new Script.Listener() {
        @Override
        public void onEvent(Script e) {
            // Cancelled scripts come from doDetach, which already tears the part down, so only a
            // natural finish triggers removal.
            if (flyScript.isCancelled) return;
            CutterSpawner parent = (CutterSpawner) CutterPart.this.parent;
            parent.removeCutter(CutterPart.this);
        }
    };

    public CutterPart(int index) {
        super();
        this.index = index;
    }

    private float randomOffset() {
        // Magnitude is 5 to 10 with a random sign; the sign becomes the boat's direction through
        // BoatActor.setSpeed.
        float offset = RandomUtils.randomFloatBetween(5, 10);
        if (Math.random() < 0.5) offset = -offset;
        return offset;
    }

    private void updateLight() {
        // Tints by the boat's current world depth, using the "snow" tag.
        this.setDistanceColorTransform(this.dob, this.boat.getWorldZ(), "snow");
    }

    public void launch() {
        this.startFlight(false);
    }

    public void startFlight(boolean startAnywhere) {
        float vectorScale = this.getVectorScale();
        ChannelSpec spec = SeaLandscapePart.channelSpecs[index];
        // Depth is drawn from the channel's distance range, so boats on the same channel appear at
        // varied distances.
        float z = RandomUtils.randomFloatBetween(spec.minDistance, spec.maxDistance);
        this.boat.setWorldZ(z);
        this.boat.reflectZ();
        this.boat.setSpeed(this.randomOffset() * vectorScale);
        this.updateLight();
        float positionY = SeaLandscapePart.horizonY;
        positionY *= vectorScale;
        this.boat.setWorldY(positionY);
        float fadeDistance = 100;
        // The boat travels 100 scaled units beyond each channel edge, and the tween uses this
        // distance to fade it in and out.
        fadeDistance *= vectorScale;
        ActorSlideBehavior tween = new ActorSlideBehavior(this.boat);
        this.flyScript = tween;
        tween.setPlay(this.isPlay());
        tween.startX = spec.minX * vectorScale - fadeDistance;
        tween.endX = spec.maxX * vectorScale + fadeDistance;
        tween.screenWidth = this.getView().getWidth();
        tween.fadeDistance = fadeDistance;
        float base = SeaLandscapePart.channelSpecs[0].minDistance;
        // Equals (base / z)², with base being channel 0's minimum distance, since 0.25 × 4 is 1; a
        // boat at twice the base depth gets 0.25, and one at the base gets 1.
        tween.intensity = (base * base) / (z * z) * 0.25f * 4;
        if (this.sound != null) tween.animation = this.sound;
        // A mid-flight start picks any x in the range; otherwise a boat moving right (vx > 0)
        // enters at startX and one moving left at endX.
        float x = startAnywhere ? RandomUtils.randomFloatBetween(tween.startX, tween.endX) : (this.boat.vx > 0 ? tween.startX : tween.endX);
        this.boat.setScreenX(x);
        // Set before start so that finishing triggers scriptListener.
        tween.onFinishCallback = scriptListener;
        tween.start();
    }

    @Override
    protected void doAttachDob() {
        CutterSpawner spawner = (CutterSpawner) this.parent;
        SeaLandscapePart part = spawner.getSeaPart();
        DisplayObjectContainer container = part.getChannelContainers()[this.index];

        TextureQuad texture = (TextureQuad) this.buildDobForKey("Cutter");
        // Without the texture, dob stays null; the spawner checks for this and removes the part.
        if (texture == null) return;
        this.boat = new BoatActor(texture);
        this.boat.setScale(3.5f);
        this.boat.setProjector(spawner.getSeaPart().getParallax());
        container.addChild(this.boat);
        // The boat becomes both dob and createdDob, so the base part treats it as the part's
        // display object.
        this.dob = this.createdDob = this.boat;
        // Subscribed here and removed in doDetach.
        this.context.ticker.onTick.add(tickListener);
    }

    @Override
    protected void doPlay(boolean play) {
        Script tween = this.flyScript;
        if (tween != null) {
            tween.setPlay(play);
        }

    }

    @Override
    protected void doDetach() {
        this.context.ticker.onTick.remove(tickListener);
        Script tween = this.flyScript;
        if (tween != null) {
            tween.cancel();
            this.flyScript = null;
        }
    }

    @Override
    protected void doInit() {
        // Without a sound manager the sound stays null, and startFlight attaches no animation to
        // the tween.
        if (this.getSoundManager() == null) return;
        SingleSound sound = new SingleSound(this.getSoundManager(), "yolib/cutter_loop_short_1.ogg");
        sound.index = 1;
        this.sound = sound;
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        if (delta.all || delta.lightChanged) {
            this.updateLight();
        }
    }

    @Override
    protected void doDispose() {
        Clip sound = this.sound;
        if (sound != null) {
            // Releases the looping sound at disposal.
            sound.dispose();
            this.sound = null;
        }
    }
}
