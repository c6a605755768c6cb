package yo.lib.gl.effects.water.animated;

import rs.lib.mp.color.ColorInterpolator;
import rs.lib.mp.interpolator.InterpolationPoint;

/**
 * Colour of sea water by wind speed in m/s (absolute): calm water mirrors the sky and looks bluer, a rising sea turns darker and greyer, and a storm lightens with foam.
 */
public class WindToWaterColorInterpolatorForSea extends ColorInterpolator {
    public WindToWaterColorInterpolatorForSea() {
        super(new InterpolationPoint[]{
                new InterpolationPoint(0f, 0x4f7d9b),
                new InterpolationPoint(5f, 0x3f6e86),
                new InterpolationPoint(10f, 0x466e78),
                new InterpolationPoint(20f, 0x5a7a7e)
        });
    }
}
