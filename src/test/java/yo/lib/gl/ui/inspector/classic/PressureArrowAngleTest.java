package yo.lib.gl.ui.inspector.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The inspector's pressure arrow: -90 degrees is flat; a trend above 0.2333 tilts it 25 degrees,
 * above 0.6667 tilts it 70 degrees, upwards for rising pressure and downwards for falling.
 * Robolectric, because a NaN trend is logged through android.util.Log.
 */
@RunWith(RobolectricTestRunner.class)
public class PressureArrowAngleTest {
    @Test
    public void trendMapsToArrowAngle() {
        assertEquals(-90f, PressureLine.findArrowAngle(0.2f), 0f);
        assertEquals(-90f, PressureLine.findArrowAngle(-0.2f), 0f);
        assertEquals(-115f, PressureLine.findArrowAngle(0.5f), 0f);
        assertEquals(-65f, PressureLine.findArrowAngle(-0.5f), 0f);
        assertEquals(-160f, PressureLine.findArrowAngle(0.8f), 0f);
        assertEquals(-20f, PressureLine.findArrowAngle(-0.8f), 0f);
        assertTrue(Float.isNaN(PressureLine.findArrowAngle(Float.NaN)));
    }
}
