/*
 * Turns a pump wheel with the wind and tints the pump to the landscape light. On attach it finds
 * the body, snow, vane and wheel children, runs update once and subscribes a ticker listener.
 * update derives rotationSpeed from the wind and recolors the children, and the listener turns the
 * wheel by that speed each tick until detach unsubscribes it.
 */
package app.halloween;

import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

import app.landscape4.LandscapeDelta;

import yo.lib.mp.gl.landscape.core.LandscapePart;

public class WaterPumpPart extends LandscapePart {
    /**
     * Scales speed by the frame time in seconds, so at 0.436 rad/s a 16 ms frame turns the wheel
     * about 0.007 radians.
     */
    private EventListener rotationListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            float k = WaterPumpPart.this.context.ticker.deltaMs / 1000.0f;
            WaterPumpPart.this.wheel.setRotation(WaterPumpPart.this.wheel.getRotation() + (WaterPumpPart.this.rotationSpeed * k));
        }
    };
    private DisplayObject body;
    private float rotationSpeed = 0.0f;
    private DisplayObject snow;
    private DisplayObject vane;
    private DisplayObject wheel;

    public WaterPumpPart() {
        super("waterPump");
    }

    private void update() {
        float windSpeed = this.context.getWindSpeed();
        // radians per second, growing with the square of the wind speed
        this.rotationSpeed = (float) ((((double) (windSpeed * windSpeed)) * 3.141592653589793d) / 180.0d);
        // Squaring drops the sign, so it is restored here: wind 5 gives 25 * π / 180 ≈ 0.436 and
        // wind -5 gives -0.436.
        if (windSpeed < 0.0f) {
            this.rotationSpeed = -this.rotationSpeed;
        }
        this.context.getMomentDay().update();
        DisplayObjectContainer lmc = (DisplayObjectContainer) this.dob;
        // The body's transform is computed once and copied to wheel and vane, so all three share
        // one tint; snow gets its own "snow" variant.
        float[] colorTransform = this.body.requestColorTransform();
        this.context.applyColorTransform(colorTransform, 1200.0f);
        this.body.applyColorTransform();
        DisplayObject wheel2 = this.wheel;
        ColorUtils.INSTANCE.copy(colorTransform, wheel2.requestColorTransform());
        wheel2.applyColorTransform();
        DisplayObject wheel3 = this.vane;
        ColorUtils.INSTANCE.copy(colorTransform, wheel3.requestColorTransform());
        wheel3.applyColorTransform();
        DisplayObject displayObject = this.snow;
        if (displayObject != null) {
            float[] colorTransform2 = displayObject.requestColorTransform();
            this.context.applyColorTransform(colorTransform2, 1200.0f, "snow");
            this.snow.applyColorTransform();
        }
    }

    @Override
    protected void doAttach() {
        this.body = getContainer().getChildByNameOrNull("body");
        this.snow = getContainer().getChildByNameOrNull("snow");
        // Without a "body" child the whole container is tinted instead.
        if (this.body == null) {
            this.body = getContainer();
        }
        this.vane = getContainer().getChildByNameOrNull("vane");
        this.wheel = getContainer().getChildByNameOrNull("wheel");
        // update runs before the listener is added, so rotationSpeed is set before the first tick.
        update();
        this.context.ticker.onTick.add(this.rotationListener);
    }

    @Override
    protected void doDetach() {
        this.context.ticker.onTick.remove(this.rotationListener);
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        // Weather changes can alter the wind, so they also trigger a full update.
        if (delta.all || delta.weatherChanged || delta.lightChanged) {
            update();
        }
    }
}
