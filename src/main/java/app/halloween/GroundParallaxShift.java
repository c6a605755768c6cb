/*
 * A ground projector that also follows the view's parallax. It re-dispatches each view parallax
 * change as its own change event, and reset unsubscribes from the view.
 */
package app.halloween;

import app.gl.PerspectiveHelper;
import app.math.MathUtils;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.lib.mp.gl.landscape.core.LandscapeView;

public class GroundParallaxShift extends PerspectiveHelper {
    private LandscapeView landscapeView;
    private final EventListener parallaxListener;

    public GroundParallaxShift(LandscapeView landscapeView) {
        this.parallaxListener = (EventListener<Event>) event -> onParallaxChanged(event);
        this.landscapeView = landscapeView;
        landscapeView.onParallaxChange.add(parallaxListener);
    }

    private void onParallaxChanged(Event event) {
        changeEvent.dispatch(null);
    }

    @Override
    public void reset() {
        this.landscapeView.onParallaxChange.remove(parallaxListener);
    }

    @Override
    public float projectFrom(float y, float z) {
        float y1 = super.projectFrom(y, z);
        float vectorScale = this.landscapeView.getVectorScale();
        float q1 = 975 * vectorScale;
        // Points with z up to 975 times the vector scale keep the base projection unchanged.
        if (z <= q1) return y1;

        // beyond the first land line, shift by the parallax difference between the two land distances
        float land1Distance = 220;
        float land2distance = 275;
        float land2Z = 1095 * vectorScale;
        // z between the first line and 1095 times the vector scale is mapped onto a distance
        // between 220 and 275, the parallax distances WinterLandscape gives its ground and
        // second-line parts.
        float extendedZ = MathUtils.interpolate(z, q1, land2Z, land1Distance, land2distance);

        float land1Y = this.landscapeView.projectShiftAtDistance(land1Distance).y;
        float land2Y = this.landscapeView.projectShiftAtDistance(extendedZ).y;

        return y1 + (land2Y - land1Y);
    }
}
