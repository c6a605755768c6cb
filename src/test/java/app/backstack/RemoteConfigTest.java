/*
 * Writes a remote config JSON to a temporary file and points the FirebaseRemoteConfig source
 * property at it before any test runs, with the weather and radar servers up. One test opens the
 * radar from the main screen's menu through its trial dialog and waits for the time line to span
 * the radar server's frames. The other makes London the home, marks the tutorials done and waits
 * for the consent alert that the ad banner brings. After the class the property is cleared and
 * both servers are stopped.
 */
package app.backstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.HostApplication;
import app.config.AppRegistry;
import app.settings2.GeneralOptions;
import radar.RadarActivity;
import radarserver.RadarServer;
import yo.app.R;
import yo.app.view.ads.BannerController;
import yo.radar.view.RadarTimeControlBar;
import yo.radar.view.SeekBarWithLabel;

/**
 * Remote config served by the config source a run gives: the radar flag adds the radar to the
 * main screen's menu, and the radar it opens shows the radar server's frames.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApplication.class)
public class RemoteConfigTest {
    @BeforeClass
    public static void servers() throws Exception {
        weatherserver.WeatherServer.start();
        RadarServer.start();
        File config = File.createTempFile("remote_config", ".json");
        // The file is removed when the JVM exits, not after this class.
        config.deleteOnExit();
        Files.write(config.toPath(), "{\"foreca_radar_enabled\": true, \"support_gdpr\": true, \"radar_login\": \"user\", \"radar_password\": \"secret\"}"
                .getBytes(StandardCharsets.UTF_8));
        // Set before any main screen starts, so the config it reads comes from this file.
        System.setProperty(FirebaseRemoteConfig.SOURCE_PROPERTY, config.getPath());
    }

    @AfterClass
    public static void stopServers() {
        // Cleared first so later test classes in the same JVM get no served config.
        System.clearProperty(FirebaseRemoteConfig.SOURCE_PROPERTY);
        RadarServer.stop();
        weatherserver.WeatherServer.stop();
    }

    @After
    public void stop() throws Exception {
        MainScreen.stop();
    }

    @Test
    public void servedRadarFlagOpensTheRadarFromTheMenu() throws Exception {
        MainFragment fragment = MainScreen.start(MainIntents.createMainIntent(RuntimeEnvironment.getApplication()));
        MainScreen.ready(fragment);
        MainScreen.clickMenuItem(fragment, 12);
        // The radar's trial days: "Try" opens it.
        Dialog trial = ShadowDialog.getLatestDialog();
        // performClick is true only with a listener set; the click must also start the radar
        // activity read on the next line.
        assertTrue(trial.findViewById(R.id.try_button).performClick());
        Intent intent = shadowOf(fragment.requireActivity()).getNextStartedActivity();
        assertEquals(RadarActivity.class.getName(), intent.getComponent().getClassName());

        // Robolectric only records started activities without creating them, so the radar is built
        // from the captured intent; setup brings it to the resumed state.
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
        SeekBarWithLabel line = ((RadarTimeControlBar) radar.findViewById(R.id.control_bar))
                .getTimeLineSeekBar().getSeekBarWithLabel();
        // Polls for up to 15 seconds, idling the looper each round, until the frames have arrived
        // and set the seek bar's range.
        long end = System.currentTimeMillis() + 15_000;
        while (line.getSeekBar().getMax() != 15 && System.currentTimeMillis() < end) MainScreen.idle();
        // 16 frames of the radar server: 8 observed, 8 forecast.
        assertEquals(15, line.getSeekBar().getMax());
    }

    /** Served support_gdpr, and a home where the GDPR applies (London): the banner asks for consent. */
    @Test
    public void servedGdprFlagAsksForConsentWithTheBanner() throws Exception {
        // The consent follows once the user has made a place the home.
        MainScreen.makeHome("gn:2643743");
        // Marks the tutorials and the landscape button as done and sets the session count to 2
        // before the screen starts, so its start sees them.
        GeneralOptions.setTutorialComplete(true);
        GeneralOptions.setTutorialSwipeDownComplete(true);
        GeneralOptions.setTutorialInspectorComplete(true);
        GeneralOptions.markLandscapeButtonTapped();
        GeneralOptions.setActivitySessionCount(2);
        MainFragment fragment = MainScreen.start(MainIntents.createMainIntent(RuntimeEnvironment.getApplication()));
        MainScreen.ready(fragment);
        // The London home puts the app in a GDPR region.
        assertTrue(AppRegistry.isGdprRegion());
        // Reads the private field named "bannerController" by reflection, so renaming that field
        // fails this test only when it runs, not when it compiles.
        BannerController banner = ReflectionHelpers.getField(fragment.getRootController(), "bannerController");
        assertTrue("banner asked for", banner.isStarted());
        // Waits up to 10 seconds for any alert dialog; the latest one must then be the consent,
        // showing exactly this message.
        long end = System.currentTimeMillis() + 10_000;
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) MainScreen.idle();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(consent.isShowing());
        assertEquals("We use your data to show personalised ads. Do you agree?", shadowOf(consent).getMessage().toString());
    }
}
