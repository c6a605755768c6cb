/*
 * Drives MainActivity with the intents a link, a file app, a push message and a notification send,
 * and checks what the app selects or shows. Each test starts the screen through MainScreen, which
 * first runs the onboarding, and reads GL-side state through MainScreen.call. openLandscapeFile
 * builds a .yla zip from the app's assets, opens it with a VIEW intent and waits for it to show;
 * LandscapeFileShareTest reuses it. The last test calls LaunchIntentParser directly, without an
 * activity.
 */
package app.backstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import app.HostApplication;
import app.core.HostController;
import app.datetime.TimeUtils;
import app.location.LocationInfoCollection;
import app.location.LocationManager2;
import yo.lib.gl.stage.LandscapeHost;

/**
 * Open by link, file or notification: MainActivity selects the intent's location and takes its
 * date and time, or shows the landscape file it is given, or offers the landscape a push message
 * names and opens it. A start more than 2 minutes after the last stop returns to the home.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApplication.class)
public class LaunchIntentTest {
    /**
     * One weather server serves the whole class; each test's screen is stopped after it.
     */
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
    public void opensTheLocationAtTheTimeOfTheExtras() throws Exception {
        // The location intent carries a location id, a date and a time; the date and time must
        // come back parsed, as TimeUtils parses them.
        Intent intent = MainIntents.createLocationIntent(RuntimeEnvironment.getApplication(),
                "gn:2988507", "2026-07-01", "2026-07-01T15:30");
        MainFragment fragment = MainScreen.start(intent);
        LaunchIntentParser launch = fragment.getRootController().launchParams;
        // A launch that names a location is not a home launch.
        assertFalse(launch.isHomeLaunch());
        assertEquals(TimeUtils.parseDate("2026-07-01"), launch.getDate());
        assertEquals(TimeUtils.parseTime("2026-07-01T15:30"), launch.getTime());
        // The intent's id becomes the location manager's selection as given, with no resolution to
        // another form.
        assertEquals("gn:2988507", HostController.getInstance().getModel().getLocationManager().getSelectedId());
    }

    @Test
    public void aStartOverTwoMinutesAfterAStopReturnsToTheHome() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MainScreen.start(MainIntents.createLocationIntent(context, "gn:2988507", null, null));
        LocationManager2 locations = HostController.getInstance().getModel().getLocationManager();
        assertEquals("gn:2988507", locations.getSelectedId());
        // The user leaves the linked place; 125 seconds later the launcher starts the app again.
        MainScreen.activity.pause().stop().destroy();
        // The clock is fixed 125 seconds ahead, which is 5 seconds past the two-minute limit, so
        // the next launch counts as a late one.
        TimeUtils.setFixedTime(TimeUtils.now() + 125_000);
        // The finally resets the fixed time even when an assertion fails, so the moved clock does
        // not reach later tests.
        try {
            MainFragment fragment = MainScreen.start(MainIntents.createMainIntent(context));
            MainScreen.ready(fragment);
            // A plain main intent after the limit selects "#home"; the model resolves it to
            // gn:2643743, which is read on the GL thread.
            assertEquals("#home", locations.getSelectedId());
            assertEquals("gn:2643743", MainScreen.call(() -> fragment.getRootController().getModel().getLocation().getResolvedId()));
        } finally {
            TimeUtils.setFixedTime(0);
        }
    }

    /** Opens a landscape file (.yla) as the user does from a file app; returns the ready screen. */
    static MainFragment openLandscapeFile() throws Exception {
        // A landscape file (.yla): the manifest, photo and sky mask of the app's plain landscape.
        Context context = RuntimeEnvironment.getApplication();
        // The file is written into the cache folder; FileOutputStream truncates it, so each call
        // rewrites it.
        File file = new File(context.getCacheDir(), "hill.yla");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Each asset is copied into a zip entry of the same name.
            for (String name : new String[]{"landscape.ywlj", "photo.jpg", "mask.png"}) {
                zip.putNextEntry(new ZipEntry(name));
                try (InputStream in = context.getAssets().open("landscape/plain/" + name)) {
                    in.transferTo(zip);
                }
            }
        }
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClass(context, yo.activity.MainActivity.class);
        MainFragment fragment = MainScreen.start(view);
        MainScreen.ready(fragment);
        LandscapeHost host = MainScreen.call(() -> fragment.getRootController().getGlHost().getLandscapeController().getLandscapeHost());
        // The loop gives up after 20 seconds without failing; the callers assert what they need.
        long end = System.currentTimeMillis() + 20_000;
        while (!MainScreen.call(() -> host.getLandscape().getInfo().getId()).endsWith(".yla") && System.currentTimeMillis() < end) MainScreen.idle();
        return fragment;
    }

    @Test
    public void aLandscapeFileOpensAsTheShownLandscape() throws Exception {
        MainFragment fragment = openLandscapeFile();
        LandscapeHost host = MainScreen.call(() -> fragment.getRootController().getGlHost().getLandscapeController().getLandscapeHost());
        // Shown from the app's own copy of the file, and kept as the location's landscape.
        String id = MainScreen.call(() -> host.getLandscape().getInfo().getId());
        // The shown id is a file: Uri inside the app's files/landscapes folder, so the landscape
        // is read from the app's own copy and not from the cache file.
        assertTrue(id, id.startsWith("file:") && id.contains("/files/landscapes/"));
        assertTrue(MainScreen.call(() -> host.getLandscape().isAttached()));
        // The landscape is also stored on gn:2643743's location info, so it persists as that
        // place's landscape.
        assertEquals(id, LocationInfoCollection.INSTANCE.findById("gn:2643743").getLandscape());
    }

    @Test
    public void aPushedLandscapeOpensFromItsDialog() throws Exception {
        // The extras are those of a push message: origin, title, message and the landscape to
        // offer.
        Intent push = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), yo.activity.MainActivity.class)
                .putExtra("origin", "firebase-notification").putExtra("title", "YoWindow")
                .putExtra("message", "A new landscape").putExtra("landscape", "com.yowindow.sky");
        MainFragment fragment = MainScreen.start(push);
        MainScreen.ready(fragment);
        // The latest dialog is the landscape offer; its positive button opens the landscape.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LandscapeHost host = MainScreen.call(() -> fragment.getRootController().getGlHost().getLandscapeController().getLandscapeHost());
        // The landscape loads asynchronously, so the test polls for up to 20 seconds and then
        // asserts the id.
        long end = System.currentTimeMillis() + 20_000;
        while (!MainScreen.call(() -> "com.yowindow.sky".equals(host.getLandscape().getInfo().getId())) && System.currentTimeMillis() < end) MainScreen.idle();
        assertEquals("com.yowindow.sky", MainScreen.call(() -> host.getLandscape().getInfo().getId()));
    }

    @Test
    public void notificationOfHomeIsAHomeLaunchAndAFileIsContent() throws Exception {
        // The host must be up before the home id can be resolved.
        yo.app.start.HostTestSupport.waitForHost();
        String homeId = HostController.getInstance().getModel().getLocationManager().resolveHomeId();
        // A rain notification names the home by its concrete id; the parser turns that id into
        // "#home" and treats the launch as a home launch.
        Intent tap = MainIntents.createMainIntent(RuntimeEnvironment.getApplication())
                .putExtra("locationId", homeId).addCategory("rain_notification");
        LaunchIntentParser parser = new LaunchIntentParser();
        parser.parseIntent(tap);
        assertEquals("#home", parser.getLocationId());
        assertTrue(parser.isHomeLaunch());

        // A new parser takes the file intent on its own; a VIEW of a .yla Uri is kept as content,
        // and it is not a home launch.
        parser = new LaunchIntentParser();
        parser.parseIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/a.yla")));
        assertNotNull(parser.getContentUri());
        assertFalse(parser.isHomeLaunch());
    }
}
