/*
 * Opens TvLandscapeOrganizerActivity in selection mode through helpers from
 * LandscapeOrganizerActivityTest, chooses the card titled Village and checks the activity's
 * result. The comments server runs once for the whole class, and the host is reset after each
 * test.
 */
package tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import yo.app.start.HostTestSupport;
import yo.host.ui.landscape.LandscapeOrganizerActivityTest;
import yo.tv.landscapes.TvLandscapeOrganizerActivity;

/**
 * The TV organizer, opened as the TV screen opens it, shows leanback rows of landscape cards; a
 * landscape chosen on its card is returned as an OK result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = app.HostApplication.class)
public class TvLandscapeOrganizerTest {
    // A card's comments come from the comments server stand-in on this machine.
    @BeforeClass
    public static void startCommentsServer() {
        commentsserver.CommentsServer.start();
    }

    @AfterClass
    public static void stopCommentsServer() {
        // The server is stopped once, after every test in the class has run.
        commentsserver.CommentsServer.stop();
    }

    @After
    public void resetHost() throws Exception {
        // Resetting after each test keeps host state from one test out of the next.
        HostTestSupport.resetHost();
    }

    @Test
    public void pickedLandscapeIsReturned() throws Exception {
        // Selection mode is on, opening and the camera are off, and a different landscape is
        // already selected, so a returned village id shows that the choice came from the card.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TvLandscapeOrganizerActivity.class)
                .putExtra("openEnabled", false).putExtra("selectedLandscapeId", "com.yowindow.ocean")
                .putExtra("extra_open_camera_enabled", false).putExtra("extra_landscape_selection_mode", true);
        View village = LandscapeOrganizerActivityTest.openAt(TvLandscapeOrganizerActivity.class, intent, "Village");
        LandscapeOrganizerActivityTest.chooseOnCard(village);
        // The card's view belongs to the organizer activity, so its context gives that activity.
        Activity organizer = (Activity) village.getContext();
        assertTrue(organizer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(organizer).getResultCode());
        assertEquals("com.yowindow.village", shadowOf(organizer).getResultIntent().getStringExtra("selectedLandscapeId"));
    }
}
