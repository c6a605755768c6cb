/*
 * Shows a "sweeper" figure, or an AngelPart child in its place when context option 2 is set, and
 * hides the part while the context mode is on. update reruns this choice on attach, on each mode
 * change through a listener held only while attached, and on context changes reporting everything
 * or a day change. Light-only changes just retint the visible sweeper and the "base" child.
 */
package app.landscape.content;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

import app.device2.Assertions;
import app.landscape4.LandscapeDelta;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class SweeperPart extends LandscapePart {
    private DisplayObject sweeper;
    private LandscapePart angelPart;
    private EventListener listener;
    private String angelState;

    @Override
    protected void doAttach() {
        update();
        context.mode.onChange.add(listener);
    }

    @Override
    protected void doDetach() {
        context.mode.onChange.removeListener(listener);
    }

    @Override
    protected void doInit() {
        setDistance(270.0f);
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta d) {
        if (d.all || d.dayChanged) {
            update();
        } else if (d.lightChanged) {
            updateLight();
        }
    }

    /**
     * For a container with a "snow" child, snow gets the "snow" tint and the "ground" tint moves
     * to its "body" child. Otherwise the object itself takes the ground tint at distance 225.
     */
    private void tintSnowAndGround(DisplayObject dob) {
        DisplayObject snow = null;
        if (dob instanceof DisplayObjectContainer) {
            snow = ((DisplayObjectContainer)dob).getChildByNameOrNull("snow");
        }
        if (snow != null) {
            float[] color = snow.requestColorTransform();
            context.applyColorTransform(color, 225.0f, "snow");
            snow.applyColorTransform();
            dob = ((DisplayObjectContainer)dob).getChildByNameOrNull("body");
        }
        float[] color = dob.requestColorTransform();
        context.applyColorTransform(color, 225.0f, "ground");
        dob.applyColorTransform();
    }

    private void update() {
        dob.setVisible(!context.mode.isOn());
        boolean hasAngel = context.getOptions().has(2);
        String angelState = null;
        LandscapePart angelPart = null;
        if (hasAngel) {
            angelState = "angel";
        }
        // The angel part is only rebuilt when its state changes.
        if (!Assertions.areEqual(this.angelState, angelState)) {
            this.angelState = angelState;
            if (Assertions.areEqual(angelState, "angel")) {
                angelPart = new AngelPart("angel");
            }
            if (this.angelPart != angelPart) {
                if (this.angelPart != null) {
                    this.angelPart.dispose();
                }
                this.angelPart = angelPart;
                if (angelPart != null) {
                    this.add(angelPart);
                }
            }
        }
        DisplayObject sweeper = getContainer().getChildByNameOrNull("sweeper");
        // The sweeper is hidden while the mode is on or an angel is present. this.sweeper is set
        // only here, so updateLight depends on update having run first.
        sweeper.setVisible(!context.mode.isOn() && this.angelPart == null);
        this.sweeper = sweeper;
        updateLight();
    }

    private void updateLight() {
        if (this.sweeper.isVisible()) {
            tintSnowAndGround(this.sweeper);
        }
        DisplayObject base = getContainer().getChildByNameOrNull("base");
        tintSnowAndGround(base);
    }

    public SweeperPart(String name) {
        super(name);
        this.listener = (EventListener<Event>) event -> {
            update();
        };
        this.angelState = null;
    }
}
