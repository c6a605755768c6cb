/*
 * Shows a heart in one of two states, depending on whether the sky colour model reports the light
 * as on. attach finds three named children, subscribes to context changes and applies the current
 * state at once. Each change shows the lit parts or the unlit part and tints what is visible with
 * the "light"-tagged transform at the fixed distance given to the constructor. detach
 * unsubscribes.
 */
package yo.lib.gl.effects.valentine;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

import app.landscape4.LandscapeContext;

/**
 * Heart decor with a light that is switched on or off by the landscape context.
 */
public class ValentineHeart {
    public DisplayObjectContainer container;

    private DisplayObject myGlow;
    private DisplayObject myOff;
    private DisplayObject myOn;
    private LandscapeContext landscapeContext;
    private float myDistance;
    /**
     * In the on state, the glow reuses the transform array requested from the on child, so both
     * get the same tint.
     */
    private EventListener<DeltaEvent> onLandscapeContextChange = new EventListener<DeltaEvent>() {
        @Override
        public void onEvent(DeltaEvent event) {
            boolean isOn = landscapeContext.skyColorModel.isLightOn();
            myOn.setVisible(isOn);
            myGlow.setVisible(isOn);
            myOff.setVisible(!isOn);

            float[] transform;
            if (isOn) {
                transform = myOn.requestColorTransform();
                landscapeContext.drawTransformWithTag(transform, myDistance, "light");
                myOn.setColorTransform(transform);
                myOn.applyColorTransform();
                myGlow.setColorTransform(transform);
                myGlow.applyColorTransform();
            }
            else {
                transform = myOff.requestColorTransform();
                landscapeContext.drawTransformWithTag(transform, myDistance, "light");
                myOff.setColorTransform(transform);
                myOff.applyColorTransform();
            }
        }
    };

    public ValentineHeart(LandscapeContext context, float distance) {
        landscapeContext = context;
        myDistance = distance;
    }

    public void attach(DisplayObjectContainer container) {
        this.container = container;
        // Missing children come back as null and only fail later, when the light state is applied.
        myOn = container.getChildByNameOrNull("light_on");
        myOff = container.getChildByNameOrNull("light_off");
        myGlow = container.getChildByNameOrNull("glow");
        landscapeContext.onChange.addListener(onLandscapeContextChange);
        // A null event is passed because the handler never reads its argument.
        onLandscapeContextChange.onEvent(null);
    }

    public void detach() {
        // Only the listener and container are released; the child references stay set until the
        // next attach.
        landscapeContext.onChange.removeListener(onLandscapeContextChange);
        container = null;
    }
}
