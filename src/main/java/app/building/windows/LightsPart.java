/*
 * Landscape part that tints its body, an optional snow layer and a lights layer for distance,
 * shows the lights only while the sky's light is on, and forwards taps on its container to the
 * airport scene.
 */
package app.building.windows;

import airport.AirportLandscapePart;

import app.display.TapListener;
import app.landscape4.LandscapeDelta;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.PixiEvent;

import yo.lib.mp.gl.landscape.core.LandscapePart;

public class LightsPart extends LandscapePart {
    private TapListener.TapHandler clickHandler = new TapListener.TapHandler() {
        @Override
        public void handle(PixiEvent event) {
            ((AirportLandscapePart) LightsPart.this.getLandscape()).getScene().onTap();
        }
    };
    private TapListener helper = new TapListener();
    public LightsPart(String name) {
        super(name);
        this.setParallaxDistance(1500.0F);
    }

    private void update() {
        boolean light = this.context.skyColorModel.isLightOn();
        DisplayObject lights = this.getContainer().getChildByNameOrNull("lights_mc");
        this.setDistanceColorTransform(this.getContainer().getChildByNameOrNull("body_mc"), 1500.0F);
        DisplayObject snow = this.getContainer().getChildByNameOrNull("snow_mc");
        if (snow != null) {
            this.setDistanceColorTransform(snow, 1500.0F, "snow");
        }

        // lights_mc is used without a null check, so the container must have that child; snow_mc
        // may be absent.
        lights.setVisible(light);
        if (light) {
            this.setDistanceColorTransform(lights, 200.0F, "light");
        }
    }

    @Override
    protected void doAttach() {
        this.update();
        this.getContainer().setInteractive(true);
        this.helper.attach(this.getContainer(), this.clickHandler);
    }

    @Override
    protected void doDetach() {
        this.helper.detach();
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        // Weather-only changes do not call update, so snow tinting is refreshed only on light
        // changes.
        if (delta.all || delta.lightChanged) {
            this.update();
        }
    }
}
