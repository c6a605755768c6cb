/*
 * Tints a house element by whether the balcony house room light is on, choosing between a plain
 * colour and a lit colour taken from the stage. A listener on the room light's onSwitch retints
 * while the part is attached; context changes that report everything or a light change also
 * retint. When the part's object is a container with a "snow" child, snow and "body" are tinted
 * separately.
 */
package app.landscape.content;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Stage;

import app.house3.BalconyHousePart;
import app.landscape4.LandscapeDelta;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class LightSwitchPart extends LandscapePart {
    private EventListener lightListener;
    private BalconyHousePart model;

    public LightSwitchPart(String name, BalconyHousePart model) {
        super(name);
        // The listener is kept in a field so doDetach removes the same instance that doAttach
        // added.
        this.lightListener = (EventListener<Event>) event -> {
            update();
        };
        this.model = model;
    }

    private void update() {
        updateLight();
    }

    private void updateLight() {
        boolean on = model.getRoom().light.on;
        Stage.Companion companion = Stage.Companion;
        // Both arrays come from the Stage instance, and the context fills them with the plain and
        // "light" tints for distance 225 before either is used.
        float[] color = companion.getInstance().getV();
        float[] colorOn = companion.getInstance().getV1();
        context.applyColorTransform(color, 225.0f);
        context.applyColorTransform(colorOn, 225.0f, "light");
        DisplayObject target = dob;
        if (dob instanceof DisplayObjectContainer) {
            DisplayObject snow = getContainer().getChildByNameOrNull("snow");
            if (snow != null) {
                if (on) {
                    snow.setColorTransform(colorOn);
                } else {
                    // With the light off, snow gets its own "snow" tint instead of the lit colour.
                    float[] snowColor = companion.getInstance().getV2();
                    context.applyColorTransform(snowColor, 225.0f, "snow");
                    snow.setColorTransform(snowColor);
                }
                // When a snow child exists, the tint below targets "body"; the part's own object
                // stays, so every update tints the snow.
                target = getContainer().getChildByNameOrNull("body");
            }
        }
        if (on) {
            target.setColorTransform(colorOn);
        } else {
            target.setColorTransform(color);
        }
    }

    @Override
    protected void doAttach() {
        model.getRoom().light.onSwitch.add(lightListener);
        update();
    }

    @Override
    protected void doDetach() {
        model.getRoom().light.onSwitch.remove(lightListener);
    }

    @Override
    protected void doInit() {
        setDistance(225.0f);
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta d) {
        if (d.all) {
            update();
        } else if (d.lightChanged) {
            updateLight();
        }
    }
}
