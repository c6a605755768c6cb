package app.stations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import core.AppContext;

/**
 * Forecast provider screen: the list starts with the default entry (empty id), and the National
 * Weather Service is offered, last, only for a location in the United States.
 */
@RunWith(RobolectricTestRunner.class)
public class ForecastProviderListTest {

    @Test
    public void nwsOnlyForUnitedStates() {
        if (!AppContext.isInitialized()) AppContext.init(RuntimeEnvironment.getApplication());
        List<String> us = ForecastSettingsViewModel.Companion.buildProviderIds(true);
        List<String> other = ForecastSettingsViewModel.Companion.buildProviderIds(false);

        assertEquals("", us.get(0));
        assertEquals("nws", us.get(us.size() - 1));
        assertEquals("", other.get(0));
        assertFalse(other.contains("nws"));
        assertEquals(other.size() + 1, us.size());
    }
}
