package app.stations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.HostApplication;
import core.AppContext;
import yo.app.R;
import yo.app.start.HostTestSupport;
import yo.weather.ui.mp.ForecastWeatherSettingsActivity;

/**
 * Forecast provider screen: the list starts with the default entry (empty id), and the National
 * Weather Service is offered, last, only for a location in the United States. The screen, opened
 * while the host is still loading, lists these providers.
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

    @After
    public void resetHost() throws Exception {
        HostTestSupport.resetHost();
    }

    @Test
    @Config(application = HostApplication.class)
    public void screenListsProviders() throws Exception {
        // opened at once after the app starts: the screen waits for its startup task, not the host
        ForecastWeatherSettingsActivity a = Robolectric.buildActivity(ForecastWeatherSettingsActivity.class).setup().get();
        long end = System.currentTimeMillis() + 20_000;
        while (!a.isCreated() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        HostTestSupport.waitForHost();
        RecyclerView list = a.findViewById(R.id.list);
        int n = list.getAdapter().getItemCount();
        int others = ForecastSettingsViewModel.Companion.buildProviderIds(false).size();
        assertTrue("providers listed: " + n, n == others || n == others + 1);
    }
}
