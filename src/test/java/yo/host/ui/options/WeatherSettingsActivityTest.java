/*
 * Drives the weather settings as a user would. openWeatherSettings starts the root settings,
 * clicks its "weather" row and builds WeatherSettingsActivity from the intent the root asked to
 * start. pickProvider opens the screen a row starts, waits for the named provider to be listed,
 * clicks it and leaves by back. It then hands a cancelled result back to the weather settings.
 * Each test polls the app's options.json until the chosen provider id appears, then checks the row
 * summary.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import app.HostApplication;
import settings.SettingsBaseActivity;
import weatherserver.WeatherServer;
import yo.app.R;
import yo.app.start.HostTestSupport;
import yo.lib.android.view.PropertyView;

/**
 * Weather settings opened from the root settings (jobs 17 and 19): a provider picked on the
 * current weather or forecast screen is saved to the options file when that screen is left, and
 * the weather settings row shows it on return.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherSettingsActivityTest {
    @BeforeClass
    public static void startServer() {
        // One local weather server runs for every test in the class and is stopped after the last
        // one.
        WeatherServer.start();
    }

    @AfterClass
    public static void stopServer() {
        WeatherServer.stop();
    }

    @After
    public void tearDown() throws Exception {
        // Each test starts from a host of its own, because the next test's application would
        // otherwise meet this one's state.
        HostTestSupport.resetHost();
    }

    /**
     * Polls for up to 20 seconds. Each round advances the main looper's clock by 20 ms, running
     * what is due, and sleeps 20 ms of real time so other threads can progress, which makes at
     * most about 1000 rounds. The final assertion fails with the message what if the condition is
     * still false.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private static String optionsFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "options.json");
        // A missing file gives an empty string rather than an exception, so polling simply keeps
        // waiting until the file is written.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** The weather settings screen, as the root settings' "Weather" row starts it. */
    public static ActivityController<WeatherSettingsActivity> openWeatherSettings() {
        ActivityController<SettingsActivity> root = Robolectric.buildActivity(SettingsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsActivity.SettingsFragment f = (SettingsActivity.SettingsFragment)
                root.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        f.findPreference("weather").performClick();
        // Robolectric only records activities started for a result; the test takes the recorded
        // intent and builds the activity from it itself.
        Intent intent = shadowOf(root.get()).getNextStartedActivityForResult().intent;
        assertEquals(WeatherSettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Building from the recorded intent keeps any extras the root settings put on it.
        return Robolectric.buildActivity(WeatherSettingsActivity.class, intent).setup();
    }

    /** Opens the screen the row starts, picks the provider (or station) named and leaves by back. */
    public static void pickProvider(WeatherSettingsActivity settings, int rowId, String name) throws Exception {
        settings.findViewById(rowId).performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        // The class is read from the started intent, so the same code serves whichever provider or
        // station screen the row opens.
        @SuppressWarnings("unchecked")
        Class<? extends SettingsBaseActivity<?>> type = (Class<? extends SettingsBaseActivity<?>>)
                Class.forName(started.intent.getComponent().getClassName());
        SettingsBaseActivity<?> screen = Robolectric.buildActivity(type, started.intent).setup().get();
        // Creation of the screen is polled rather than assumed, since setup returning does not by
        // itself make isCreated true.
        waitFor("provider screen created", screen::isCreated);
        RecyclerView list = screen.findViewById(R.id.list);
        // The rows may appear only after the list has loaded, so the test waits until a row with
        // this title is bound.
        waitFor("provider " + name + " listed", () -> findRow(list, name) != null);
        findRow(list, name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back must finish the provider screen; the choice is expected to be kept even though no
        // result data is returned.
        assertTrue("provider screen closed", screen.isFinishing());
        // Robolectric does not deliver results itself, so the test calls onActivityResult by hand
        // with RESULT_CANCELED and no data. The summary checks that follow therefore rest on the
        // stored choice, not on anything in the result.
        settings.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
    }

    private static View findRow(RecyclerView list, String title) {
        // Lays the list out at 480 by 4000 pixels on each call so RecyclerView binds child views.
        // Only items that fit in that height become children, so a row lower down would not be
        // found.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            android.widget.TextView t = row.findViewById(R.id.title);
            // Rows without a title view are skipped, and titles must match character for
            // character.
            if (t != null && title.contentEquals(t.getText())) return row;
        }
        return null;
    }

    private static String summary(WeatherSettingsActivity settings, int rowId) {
        // The row is a PropertyView, and its summary view holds the provider name shown to the
        // user.
        PropertyView row = settings.findViewById(rowId);
        return row.getSummary().getText().toString();
    }

    @Test
    public void forecastProviderIsSavedAndShown() throws Exception {
        HostTestSupport.waitForHost();
        WeatherSettingsActivity settings = openWeatherSettings().get();
        // Before any pick, the forecast row shows "Default".
        assertEquals("Default", summary(settings, R.id.forecast_provider_property));

        pickProvider(settings, R.id.forecast_provider_property, "Open Weather Map");

        // Saving runs apart from the test thread, so the file is polled for the exact JSON
        // fragment. A read that throws counts as not saved yet.
        waitFor("saved to options", () -> {
            try {
                return optionsFile().contains("\"forecastProviderId\":\"owm\"");
            } catch (Exception e) {
                return false;
            }
        });
        // The summary is read after the save, so it reflects the stored provider.
        assertEquals("Open Weather Map", summary(settings, R.id.forecast_provider_property));
    }

    @Test
    public void currentProviderIsSavedAndShown() throws Exception {
        HostTestSupport.waitForHost();
        WeatherSettingsActivity settings = openWeatherSettings().get();
        // The current weather row also starts at "Default".
        assertEquals("Default", summary(settings, R.id.current_provider_property));

        pickProvider(settings, R.id.current_provider_property, "met.no");

        // The stored id "yrno" differs from the name "met.no" shown in the list, so the file check
        // and the summary check cover different things.
        waitFor("saved to options", () -> {
            try {
                return optionsFile().contains("\"currentProviderId\":\"yrno\"");
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("met.no", summary(settings, R.id.current_provider_property));
    }
}
