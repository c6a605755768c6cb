/*
 * Animates three fir trees found by name in the part's container. Their lighting follows the
 * landscape context, and their sway follows the WinterLandscape's wind model. doAttach builds the
 * Fir list, applies light, subscribes to wind changes and pushes the current wind. doDetach
 * unsubscribes and disposes the trees. The list exists only between attach and detach, and doPlay
 * and doLandscapeContextChange both read it.
 */
package app.landscape.parts;

import java.util.ArrayList;

import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObjectContainer;

import app.landscape4.LandscapeDelta;
import yo.lib.gl.effects.fir.Fir;
import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class FirsPart extends LandscapePart {
    private static final String[] treeNames = {"treeSmall", "treeMedium", "treeBig"};
    private ArrayList<Fir> firs;
    /**
     * The listener is kept in a field so that the instance added in doAttach is the same one
     * removed in doDetach.
     */
    private EventListener<Object> windListener = (event) -> {
        updateWind();
    };
    /**
     * These are reused color buffers. updateLight2 refills all three on each call instead of
     * allocating new ones.
     */
    float[] ambientColor;
    float[] lightColor;
    float[] snowColor;

    public FirsPart() {
        super("firs");
        this.ambientColor = ColorUtils.createColorArray();
        this.lightColor = ColorUtils.createColorArray();
        this.snowColor = ColorUtils.createColorArray();
    }

    /**
     * Fills the ambient, "light" and "snow" colors at distance 50 and hands them, with the sky
     * model's light-on flag, to every fir.
     */
    private void updateLight2() {
        context.applyColorTransform(this.ambientColor, 50.0F);
        context.applyColorTransform(this.lightColor, 50.0F, "light");
        context.applyColorTransform(this.snowColor, 50.0F, "snow");
        boolean isNight = context.skyColorModel.isLightOn();
        int n = this.firs.size();

        for (int i = 0; i < n; ++i) {
            Fir fir = (Fir) this.firs.get(i);
            fir.updateLight(this.ambientColor, this.snowColor, this.lightColor, isNight);
        }
    }

    private void updateWind() {
        // The cast requires this part to live inside a WinterLandscape, which owns the wind model.
        WinterLandscape l = (WinterLandscape) this.getLandscape();
        DynamicWindModel wind = l.getWindModel();
        int n = this.firs.size();

        for (int i = 0; i < n; ++i) {
            Fir fir = (Fir) this.firs.get(i);
            fir.setWindSpeedMs(wind.getSpeed());
        }
    }

    @Override
    protected void doAttach() {
        this.firs = new ArrayList();
        // Detailed small trees are used only when the season id is exactly "winter".
        boolean smallDetailed = this.context.getMomentDay().getSeasonId().equals("winter");
        final int n = treeNames.length;

        for (int i = 0; i < n; ++i) {
            String treeName = treeNames[i];
            DisplayObjectContainer tree = (DisplayObjectContainer) this.getContainer().getChildByNameOrNull(treeName);
            Fir fir = new Fir(tree, this.context.ticker, smallDetailed, this.context.newYearMonitor);
            this.firs.add(fir);
            // New firs take the current play state because doPlay only reaches firs that already
            // exist.
            fir.setPlay(this.isPlay());
        }

        this.updateLight2();
        WinterLandscape l = (WinterLandscape) this.getLandscape();
        // The listener is subscribed only after the list is filled, because its updateWind call
        // iterates the firs.
        l.getWindModel().onChange.add2(this.windListener);
        this.updateWind();
    }

    @Override
    protected void doDetach() {
        WinterLandscape l = (WinterLandscape) this.getLandscape();
        // Unsubscribing comes before the list is set to null, so a wind change cannot reach
        // updateWind with no list.
        l.getWindModel().onChange.remove3(this.windListener);
        int n = this.firs.size();

        for (int i = 0; i < n; ++i) {
            Fir fir = (Fir) this.firs.get(i);
            fir.dispose();
        }

        this.firs = null;
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        // Lighting is recomputed only for full, weather or light changes. Other deltas leave the
        // firs as they are.
        if (delta.all || delta.weatherChanged || delta.lightChanged) {
            this.updateLight2();
        }

    }

    @Override
    protected void doPlay(boolean play) {
        int n = this.firs.size();

        for (int i = 0; i < n; ++i) {
            Fir fir = (Fir) this.firs.get(i);
            fir.setPlay(play);
        }

    }
}
