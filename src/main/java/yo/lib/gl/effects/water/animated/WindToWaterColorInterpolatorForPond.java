package yo.lib.gl.effects.water.animated;

import rs.lib.mp.color.ColorInterpolator;
import rs.lib.mp.interpolator.InterpolationPoint;

/**
 * Colour of pond water by wind speed in m/s (absolute): calm water mirrors the sky, ripples show the darker green of the pond itself.
 */
public class WindToWaterColorInterpolatorForPond extends ColorInterpolator {
    public WindToWaterColorInterpolatorForPond() {
        super(new InterpolationPoint[]{
                new InterpolationPoint(0f, 0x57746a),
                new InterpolationPoint(8f, 0x4a6559),
                new InterpolationPoint(15f, 0x5a6f66)
        });
    }
}
