/*
 * Places one Pumpkin in the landscape while the day's moment has forecast flag 1, the sun is
 * enabled and the season id is not "winter". The condition is re-checked on attach and on context
 * deltas with all or dayChanged, and the pumpkin is added or removed only when the result flips.
 * Detach removes any pumpkin that is shown.
 */
package yo.lib.gl.effects.halloween;

import app.device2.Assertions;

import app.landscape4.LandscapeContext;
import app.landscape4.LandscapeDelta;

import yo.lib.mp.gl.landscape.core.LandscapePart;

public class HalloweenPumpkinPart extends LandscapePart {
    public float x;
    public float y;
    public float identityScale;
    /**
     * True exactly while myPumpkin is in the container; it guards against adding or removing
     * twice.
     */
    private boolean myHaveContent;
    private Pumpkin myPumpkin;
    /**
     * in percent of scale
     */
    public float scaleRadiusPercent;
    public float rotation;
    private float myDistance;

    public HalloweenPumpkinPart(float distance) {
        this(distance, "pumpkin", null);
    }

    public HalloweenPumpkinPart(float distance, String name, String aNearestTagName) {
        super(name, aNearestTagName);
        x = 100;
        y = 100;
        scaleRadiusPercent = 0;
        // NaN means a random rotation is chosen each time the pumpkin is added.
        rotation = Float.NaN;
        myDistance = Float.NaN;
        myHaveContent = false;
        setParallaxDistance(distance);
        myDistance = distance;
    }

    @Override
    protected void doAttach() {
        updateContent();
    }

    @Override
    protected void doDetach() {
        if (myHaveContent) {
            myHaveContent = false;
            removeContent();
        }
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta deltas) {
        boolean lightChanged = deltas.all || deltas.dayChanged;
        if (!lightChanged) return;
        updateContent();
    }

    private void updateContent() {
        LandscapeContext context = getContext();
        String season = context.getMomentDay().getSeasonId();
        // All three conditions must hold; for example, in a "winter" season no pumpkin is shown
        // even with the flag set.
        boolean needContent = context.getMomentDay().hasForecastFlag(1) && getContext().isSunEnabled() && !Assertions.areEqual(season, "winter");
        if (myHaveContent == needContent) return;
        myHaveContent = needContent;
        if (myHaveContent) {
            addContent();
        } else {
            removeContent();
        }
    }

    private void addContent() {
        myPumpkin = new Pumpkin(getView());
        myPumpkin.setDistance(myDistance);
        float scale = getVectorScale();
        myPumpkin.setWorldX( x * scale);
        myPumpkin.setWorldY( y * scale);
        // The scale factor is 1 plus a jitter within ±scaleRadiusPercent, times the vector scale
        // and identityScale. With scaleRadiusPercent 0.1 and random 0.75, the factor is 1.05 ×
        // scale × identityScale.
        myPumpkin.setScale((float)((1 + scaleRadiusPercent * (Math.random() - 0.5) * 2) * scale * identityScale));
        float rotation2 = rotation;
        if (Float.isNaN(rotation2)) {
            // This picks an angle within ±10 degrees, converted to radians. Random 0.75 gives 0.25
            // × 20 = 5 degrees, about 0.087 radians.
            rotation2 = (float)((Math.random() - 0.5) * 10 * 2 * Math.PI / 180);
        }
        myPumpkin.setRotation( rotation2);
        getContainer().addChild(myPumpkin);
    }

    private void removeContent() {
        // This is reached only when myHaveContent was true, so myPumpkin is set.
        getContainer().removeChild(myPumpkin);
        myPumpkin.dispose();
    }
}
