/*
 * Drives seven palm clips from a dynamic wind model. On attach it links the model to the landscape
 * context, builds a Palm for each of palm1_mc to palm7_mc, and applies the colour transform. Each
 * wind-model change pushes a force to every palm's sway and the context wind speed to its leaves.
 * Play state is forwarded to the sways, the leaves and the model. Detach unhooks the model and
 * empties the array, and dispose releases the model.
 */
package app.village;

import app.gradient.ColorTransforms;
import app.landscape4.LandscapeDelta;
import app.physics.WindSway;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Stage;
import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class PalmsPart extends LandscapePart {
    private EventListener windListener = (EventListener<Event>) e -> onWindChanged();
    private DynamicWindModel windModel = new DynamicWindModel();
    private Palm[] palms;

    public PalmsPart() {
        // The array starts empty, so play or wind events that arrive before attach loop over
        // nothing.
        this.palms = new Palm[0];
    }

    private void onWindChanged() {
        updatePalms();
    }

    private void applyWind(WindSway sway) {
        float windForce;
        float ms = this.windModel.getSpeed();
        // A NaN speed leaves the sway's current force unchanged.
        if (!Float.isNaN(ms)) {
            // The force is |speed|^1.2 times a random factor in [1.5, 1.7), carrying the sign of
            // the speed. Speed -4 gives 5.28 times the factor, so roughly -7.9 to -9.0.
            double weakerBy = (float) ((Math.random() * 0.20000000298023224d) + 1.5d);
            double pow = Math.pow(Math.abs(ms), 1.2000000476837158d);
            float windForce2 = (float) (weakerBy * pow);
            if (ms < 0.0f) {
                windForce = -windForce2;
            } else {
                windForce = windForce2;
            }
            sway.setWindForce(windForce);
        }
    }

    private void updatePalms() {
        int i = 0;
        while (true) {
            Palm[] palmArr = this.palms;
            if (i < palmArr.length) {
                Palm palm = palmArr[i];
                applyWind(palm.getSway());
                // The leaves take the context's wind speed, while the sways take the model's
                // speed.
                palm.getLeaves().setWind(this.context.getWindSpeed());
                i++;
            } else {
                return;
            }
        }
    }

    private void update() {
        // One matrix from the stage is filled with the distance-200 transform and applied to all
        // seven palms.
        float[] m = Stage.Companion.getInstance().getV();
        this.context.applyColorTransform(m, 200.0f);
        DisplayObjectContainer container = getContainer();
        for (int i = 0; i < 7; i++) {
            ColorTransforms.apply(container.getChildByNameOrNull("palm" + (i + 1) + "_mc"), m);
        }
    }

    @Override
    protected void doAttach() {
        this.windModel.setContext(this.context);
        this.windModel.onChange.add(this.windListener);
        this.windModel.setPlay(isPlay());
        this.palms = new Palm[7];
        for (int i = 0; i < 7; i++) {
            // The layout must provide palm1_mc to palm7_mc as containers, because each clip is
            // cast before being wrapped.
            DisplayObject palmMc = getContainer().getChildByNameOrNull("palm" + (i + 1) + "_mc");
            Palm palm = new Palm((DisplayObjectContainer) palmMc);
            palm.getLeaves().setActive(isPlay());
            this.palms[i] = palm;
        }
        update();
    }

    @Override
    protected void doDetach() {
        this.windModel.setContext(null);
        this.windModel.onChange.remove(this.windListener);
        int i = 0;
        while (true) {
            Palm[] palmArr = this.palms;
            if (i < palmArr.length) {
                palmArr[i].update();
                i++;
            } else {
                // Resetting to an empty array keeps later wind or play calls from touching the
                // detached palms.
                this.palms = new Palm[0];
                return;
            }
        }
    }

    @Override
    protected void doDispose() {
        this.windModel.dispose();
        // After dispose the model field is null, so attach and play must not run again.
        this.windModel = null;
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        if (delta.all || delta.lightChanged) {
            update();
        }
    }

    @Override
    protected void doPlay(boolean value) {
        int i = 0;
        while (true) {
            Palm[] palmArr = this.palms;
            if (i < palmArr.length) {
                Palm palm = palmArr[i];
                palm.getSway().setPlay(value);
                palm.getLeaves().setActive(value);
                i++;
            } else {
                this.windModel.setPlay(value);
                return;
            }
        }
    }
}
