package yo.lib.gl.effects.water.animated;

import rs.lib.mp.color.ColorInterpolator;
import rs.lib.mp.interpolator.InterpolationPoint;

/**
 * Colour of river water by wind speed in m/s (absolute): calm water mirrors the sky, ripples show the darker green-brown of the river itself.
 */
public class WindToWaterColorInterpolatorForRiver extends ColorInterpolator {
    public WindToWaterColorInterpolatorForRiver() {
        super(new InterpolationPoint[]{
                new InterpolationPoint(0f, 0x5d7c7a),
                new InterpolationPoint(8f, 0x4e6b66),
                new InterpolationPoint(15f, 0x5f7470)
        });
    }
}
