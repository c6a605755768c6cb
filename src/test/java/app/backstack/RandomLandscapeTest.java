package app.backstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.HostApplication;
import app.core.HostController;
import app.core.RandomLandscapeScheduler;
import landscape.url.LandscapeUrls;
import landscapeserver.LandscapeServer;
import yo.app.R;
import yo.app.start.HostTestSupport;
import yo.host.ui.landscape.LandscapeOrganizerActivityTest;

/**
 * Random landscape (job 57): chosen in the organizer opened from the main screen, the device
 * online, WorkManager runs the download of the next random landscape from the landscape server.
 * The pick is a free landscape, whatever the server holds. Its own class: WorkManager and its
 * network are made once per JVM, so the test comes first in it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApplication.class)
public class RandomLandscapeTest {
    @BeforeClass
    public static void servers() {
        weatherserver.WeatherServer.start();
        // Far more premium landscapes than free ones: the next random pick must still be free.
        for (int id = 3000; id < 3200; id++) {
            LandscapeServer.start().addLandscape(2, "Towns", id, "Street " + id);
        }
    }

    @AfterClass
    public static void stopServers() {
        LandscapeServer.stop();
        weatherserver.WeatherServer.stop();
    }

    @After
    public void stop() throws Exception {
        MainScreen.stop();
    }

    @Test
    public void randomLandscapeChosenInTheOrganizerDownloadsTheNextOne() throws Exception {
        HostTestSupport.waitForHost();
        HostTestSupport.connectNetwork();
        MainFragment fragment = MainScreen.start(new Intent(Intent.ACTION_MAIN));
        MainScreen.ready(fragment);
        // The main screen's landscape button opens the organizer; Random's card, its Open.
        fragment.getLandscapeController().open(null, null);
        Activity main = MainScreen.activity.get();
        View random = LandscapeOrganizerActivityTest.openFromMainScreen(main, "Random", "Random landscape");
        Activity organizer = (Activity) random.getContext();
        Activity card = LandscapeOrganizerActivityTest.openCard(random);
        ImageView cover = card.findViewById(R.id.blurred_card);
        LandscapeOrganizerActivityTest.waitFor(() -> cover.getDrawable() != null);
        LandscapeOrganizerActivityTest.pressOpen(organizer, card);
        LandscapeOrganizerActivityTest.returnToMainScreen(main, organizer);
        assertEquals("#random", HostController.getInstance().getLandscapeManager().resolveLocation(HostController.getInstance().getModel().getLocationManager().getSelectedId()));
        // WorkManager picks the next one on the server, then downloads its files.
        RandomLandscapeScheduler scheduler = HostController.getInstance().getResourceHolder().getRandomLandscapeScheduler();
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end && !(scheduler.getSubtitle() != null
                && new File(folder(scheduler), "photo.jpg").isFile() && new File(folder(scheduler), "mask.png").isFile())) {
            MainScreen.idle();
        }
        assertNotNull("next random landscape", scheduler.getSubtitle());
        String next = LandscapeUrls.extractIdPart(scheduler.getSubtitle());
        assertTrue("free pick, not " + next, Arrays.asList("2470", "2471").contains(next));
        assertTrue(new File(folder(scheduler), "landscape.ywlj").isFile());
        assertTrue(new File(folder(scheduler), "photo.jpg").isFile());
        assertTrue(new File(folder(scheduler), "mask.png").isFile());
    }

    /** The folder of the next random landscape's files. */
    private static File folder(RandomLandscapeScheduler scheduler) {
        return new File(LandscapeUrls.buildLandscapePath(LandscapeUrls.extractIdPart(scheduler.getSubtitle())));
    }
}
