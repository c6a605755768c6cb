package app.backstack;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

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
 * Random landscape in the free edition (issue 59): the server holds far more premium landscapes
 * than free ones, yet the next random landscape it picks, after Random is chosen in the organizer,
 * is a free one (not the current Hills). Its own class: WorkManager is made once per JVM.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApplication.class)
public class RandomLandscapeFreeTest {
    @BeforeClass
    public static void servers() {
        weatherserver.WeatherServer.start();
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
    public void nextRandomLandscapeIsAFreeOne() throws Exception {
        HostTestSupport.waitForHost();
        HostTestSupport.connectNetwork();
        MainFragment fragment = MainScreen.start(new Intent(Intent.ACTION_MAIN));
        MainScreen.ready(fragment);
        fragment.getLandscapeController().open(null, null);
        Activity main = MainScreen.activity.get();
        View random = LandscapeOrganizerActivityTest.openFromMainScreen(main, "Random", "Random landscape");
        Activity organizer = (Activity) random.getContext();
        Activity card = LandscapeOrganizerActivityTest.openCard(random);
        ImageView cover = card.findViewById(R.id.blurred_card);
        LandscapeOrganizerActivityTest.waitFor(() -> cover.getDrawable() != null);
        LandscapeOrganizerActivityTest.pressOpen(organizer, card);
        LandscapeOrganizerActivityTest.returnToMainScreen(main, organizer);
        RandomLandscapeScheduler scheduler = HostController.getInstance().getResourceHolder().getRandomLandscapeScheduler();
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end && scheduler.getSubtitle() == null) {
            MainScreen.idle();
        }
        String next = LandscapeUrls.extractIdPart(String.valueOf(scheduler.getSubtitle()));
        assertTrue("free pick, not " + next, Arrays.asList("2470", "2471").contains(next));
    }
}
