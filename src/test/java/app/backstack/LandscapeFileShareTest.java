package app.backstack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import app.HostApplication;

/**
 * Share, "Landscape file": the shown landscape file (.yla) goes to the share chooser through the
 * app's file provider. (Its own class: the app keeps its first Application's files folder for the
 * process, as on a device, while Robolectric gives each test another one.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApplication.class)
public class LandscapeFileShareTest {
    @BeforeClass
    public static void servers() throws Exception {
        weatherserver.WeatherServer.start();
    }

    @AfterClass
    public static void stopServers() {
        weatherserver.WeatherServer.stop();
    }

    @After
    public void stop() throws Exception {
        MainScreen.stop();
    }

    @Test
    public void theShownLandscapeFileIsSharedAsAFile() throws Exception {
        MainFragment fragment = LaunchIntentTest.openLandscapeFile();
        // The overflow menu's share item, then "Landscape file" in its dialog.
        MainScreen.clickMenuItem(fragment, 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf("Landscape file"));
        Intent chooser = shadowOf(MainScreen.activity.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri file = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("yo.app.fileprovider", file.getAuthority());
    }
}
