package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/**
 * The time bar's options compare equal when they hold the same values, and unequal when one differs.
 */
public class ForecastSettingsTest {

    @Test
    public void sameOptionsCompareEqual() {
        ForecastSettings a = new ForecastSettings();
        ForecastSettings b = new ForecastSettings();
        assertEquals(a, b);
        a.label = "color";
        b.label = "color";
        a.textColor = 0xff000000;
        b.textColor = 0xff000000;
        assertEquals(a, b);
        b.columns = 11;
        assertNotEquals(a, b);
    }

    @Test
    public void nullOrOtherTypeIsNotEqual() {
        ForecastSettings a = new ForecastSettings();
        assertFalse(a.equals(null));
        assertFalse(a.equals("settings"));
    }
}
