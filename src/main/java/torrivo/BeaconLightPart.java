/*
 * Shows a rotating beacon light on the "beacon_mc" landscape object, but only while the sky colour
 * model reports lights on. Each attach or light change runs refreshLight, which creates or
 * disposes the BeaconLight so that it exists exactly when lights are on, and then updateLight,
 * which recolours the body and the light. While attached, the ticker's time is forwarded to the
 * light on every tick. The light sits in the part's parent container at a fixed scaled offset from
 * the part, and it is moved again after each parallax update.
 */
package torrivo;

import app.landscape4.LandscapeDelta;
import app.config2.Log2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.TextureQuad;
import yo.lib.gl.effects.beaconLight.BeaconLight;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class BeaconLightPart extends LandscapePart {
    private BeaconLight light;

    private EventListener tickListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // Only logs a warning; the next line still reads the ticker from context.
            if (context == null) Log2.warn("context is null");
            long timeMs = context.ticker.getTime();
            if (light != null) light.tick(timeMs);
        }
    };
    /**
     * NaN means no fixed angle was set, so createLight picks a random one.
     */
    private float angle = Float.NaN;

    public BeaconLightPart() {
        super("beacon_mc");
    }

    private BeaconLight createLight() {
        // The light goes into the part's parent container rather than the part itself, so
        // updatePosition places it using the part's own coordinates.
        DisplayObjectContainer parent = this.dob.parent;
        TextureQuad lampTexture = (TextureQuad) buildDobForKey("BeaconLight_Lamp");
        TextureQuad rayTexture = (TextureQuad) buildDobForKey("BeaconLight_Ray");
        rayTexture.setFiltering(2);
        BeaconLight mc = new BeaconLight(lampTexture, rayTexture);
        parent.addChild(mc);

        float vectorScale = this.getVectorScale();

        mc.setVectorScale(vectorScale);
        // The ray length scales with the view; for example, a vector scale of 2 gives a ray of
        // 900.
        mc.setRayLength(450 * vectorScale);
        float angle = this.angle;
        // A random start angle in the range 0 to 360 gives each beacon a different phase unless
        // setAngle fixed one earlier.
        if (Float.isNaN(angle)) {
            angle = (float) (Math.random() * 360);
        }
        mc.setAngle(angle);
        mc.setScaleX(0.4f);
        mc.setScaleY(0.4f);
        return mc;
    }

    private void updatePosition() {
        DisplayObject light = this.light;
        if (light == null) return;
        float vectorScale = this.getVectorScale();
        // The offset (3, 5) is in unscaled units; with a vector scale of 2 the light sits at the
        // part's x + 6 and y + 10.
        float dx = 3;
        dx *= vectorScale;
        float dy = 5;
        dy *= vectorScale;
        light.setX(this.dob.getX() + dx);
        light.setY(this.dob.getY() + dy);
    }

    // Play state changes are ignored.
    @Override
    public void setPlay(boolean v) {
    }

    private void refreshLight() {
        boolean isNight = this.context.skyColorModel.isLightOn();
        // Returns early when the light's existence already matches the lights-on state, so
        // repeated calls never create a second light or dispose one twice.
        if ((this.light != null) == isNight) return;

        if (!isNight) {
            this.light.dispose();
            this.light = null;
            return;
        }
        this.light = createLight();
        updatePosition();
    }

    private void update() {
        this.refreshLight();
        this.updateLight();
    }

    private void updateLight() {
        DisplayObjectContainer dobs = this.getContainer();
        DisplayObject mc = dobs.getChildByNameOrNull("body_mc");
        // The body is tinted as if at the farthest threshold (index 2), and the light as if at the
        // nearest one (index 0).
        float[] thresholds = SeaLandscapePart.distanceThresholds;
        setDistanceColorTransform(mc, thresholds[2]);
        BeaconLight light = this.light;
        if (light == null) return;
        float[] ct = light.ctv;
        this.context.drawTransformWithTag(ct, thresholds[0], "light");
        // Called after the transform array has been refilled in place.
        light.ctvUpdated();

    }

    /**
     * Only read in createLight, so it must be set before the light is created to take effect.
     */
    public void setAngle(float angle) {
        this.angle = angle;
    }

    @Override
    protected void doAttach() {
        // update runs before the tick subscription, so the first tick already finds the light if
        // lights are on.
        this.update();
        this.context.ticker.onTick.add(tickListener);
    }

    @Override
    protected void doDetach() {
        // Unsubscribes first so that no tick reaches a disposed light.
        this.context.ticker.onTick.remove(tickListener);
        BeaconLight mc = this.light;
        if (mc != null) {
            mc.dispose();
            this.light = null;
        }
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        if (delta.all || delta.lightChanged) {
            this.update();
        }
    }

    @Override
    protected void doReflectParallax() {
        super.doReflectParallax();
        this.updatePosition();
    }
}
