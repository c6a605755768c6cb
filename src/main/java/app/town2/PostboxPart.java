/*
 * Drives a tappable postbox whose flag swings between down and upright. A tap plays a panned
 * switch sound, flips the on state and sets a target rotation; a ticker listener then steps the
 * flag toward it and unregisters itself on arrival. Attach looks up the body, optional snow and
 * flag children, puts the flag down and applies lighting, which is reapplied when the landscape's
 * light changes.
 */
package app.town2;

import app.assets.SoundBase;
import app.display.TapListener;
import app.landscape4.LandscapeDelta;
import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Matrix2;
import rs.lib.mp.pixi.PixiEvent;
import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.core.LandscapeView;

public class PostboxPart extends LandscapePart {
    private DisplayObject body;
    private DisplayObject snow;
    private DisplayObject flag;
    /**
     * Reused buffer filled by the context for the current distance before being copied onto each
     * child.
     */
    private float[] colorTransform = ColorUtils.createColorTransform();
    private boolean isOn = false;
    private float targetRotation = 0;
    private boolean animating = false;
    /**
     * Radians per millisecond: a quarter turn of 1.5707964 takes about 1.5707964 / 0.0031415927 =
     * 500 ms.
     */
    private float rotationStep = 0.0031415927f;
    /**
     * Scratch point reused for the screen position lookup so no point is allocated per tap.
     */
    private Matrix2 tmpPoint = new Matrix2();

    public PostboxPart(String name, float depth) {
        super(name);
        setDistance(depth);
    }

    private void playSwitchSound() {
        LandscapeView view = getView();
        SoundBase sound = view.getContext().getSoundBase();
        // With no sound base the tap still toggles the flag, just silently.
        if (sound == null) {
            return;
        }
        tmpPoint.x = 0f;
        Matrix2 globalPoint = getContainer().localToGlobal(tmpPoint);
        float x = view.dob.globalToLocal(globalPoint).x;
        // Maps the part's x across the view to a stereo pan of -1..1; at a quarter of the width
        // the pan is 0.25 * 2 - 1 = -0.5.
        float pan = x / view.getWidth() * 2f - 1f;
        sound.startSound("yolib/light_switch_1", 0.2f, pan, 0);
    }

    private void updateTickListener() {
        boolean animating = flag.getRotation() != targetRotation;
        // Nothing changes while already in the same animating state, which keeps the tick listener
        // from being registered twice.
        if (this.animating == animating) return;
        this.animating = animating;
        if (!animating) {
            context.ticker.onTick.remove(tickListener);
        }
        context.ticker.onTick.add(tickListener);
    }

    private TapListener.TapHandler clickListener = new TapListener.TapHandler() {
        @Override
        public void handle(PixiEvent event) {
            playSwitchSound();
            isOn = !isOn;
            // On points the flag upright at 0; off puts it down at -pi/2, the same pose set at
            // attach.
            targetRotation = isOn ? 0 : -1.5707964f;
            updateTickListener();
        }
    };

    private EventListener tickListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            long dt = context.ticker.deltaMs;
            float delta = rotationStep * dt;
            // Steps toward the target from either side by flipping the step sign when the target
            // is below the current angle.
            if (targetRotation < flag.getRotation()) delta = -delta;
            // Finished when the next step would reach or cross the target: going up from
            // -1.5707964 to 0 with dt 16 gives delta 0.0503, so the last step lands once rotation
            // + 0.0503 > 0 and snaps to exactly 0.
            boolean finished = (delta > 0) == (flag.getRotation() + delta > targetRotation);
            if (finished) {
                flag.setRotation(targetRotation);
                // The listener removes itself, so the ticker runs it only while a swing is in
                // progress.
                context.ticker.onTick.remove(tickListener);
                animating = false;
            } else {
                flag.setRotation(flag.getRotation() + delta);
            }
        }
    };

    private TapListener touchManager = new TapListener();

    private void updateLight() {
        context.applyColorTransform(colorTransform, getDistance());
        body.setColorTransform(colorTransform);
        flag.setColorTransform(colorTransform);
        if (snow != null) {
            context.applyColorTransform(colorTransform, getDistance(), "snow");
            snow.setColorTransform(colorTransform);
        }
    }

    @Override
    protected void doAttach() {
        body = getContainer().getChildByNameOrNull("body");
        snow = null;
        // Snow is optional; updateLight skips it when this lookup returns null.
        snow = getContainer().getChildByNameOrNull("snow");
        flag = getContainer().getChildByNameOrNull("flag");
        //set initial state of flag down
        flag.setRotation(-1.5707964f);
        updateLight();
        // The container must be interactive for the tap listener attached next to receive events.
        getContainer().setInteractive(true);
        touchManager.attach(getContainer(), clickListener);
    }

    @Override
    protected void doDetach() {
        // Only an in-progress swing holds a tick registration that needs removing.
        if (animating) {
            context.ticker.onTick.remove(tickListener);
        }
        touchManager.detach();
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta context) {
        // Lighting is recomputed only on a full change or a light change, not on every landscape
        // delta.
        if (context.all || context.lightChanged) {
            updateLight();
        }
    }
}
