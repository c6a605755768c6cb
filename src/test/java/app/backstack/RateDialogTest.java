/*
 * Plugs a review manager that records every flow it launches into ReviewPrompter and starts the
 * main screen. It then opens the rate dialog from the menu and checks the dialog's layout, what
 * its vote button does to the stored rating state, and that the vote leads to exactly one review
 * flow. The review manager is reset and the screen stopped after the test.
 */
package app.backstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.testing.FakeReviewManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.HostApplication;
import app.datetime.TimeUtils;
import app.review.ReviewPrompter;
import app.settings2.GeneralOptions;
import app.settings2.PromoState;
import yo.app.R;

/**
 * Rate: while a rating is due the menu's rate item opens the rate dialog; without the rating bar
 * ("five_star_trick" off) its vote is recorded and goes to the in-app review.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApplication.class)
public class RateDialogTest {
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
        // Clears the static review manager so the fake, with its captured list, does not serve
        // later tests in the same process.
        ReviewPrompter.setReviewManager(null);
        MainScreen.stop();
    }

    @Test
    public void dueRatingIsAskedAndTheVoteGoesToTheReview() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The Play store's part, as the start launcher hands it in; the flows it launches are kept.
        List<ReviewInfo> launched = new ArrayList<>();
        // The subclass only records the ReviewInfo, then lets the fake do its usual launch.
        ReviewPrompter.setReviewManager(new FakeReviewManager(context) {
            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
                launched.add(info);
                return super.launchReviewFlow(activity, info);
            }
        });
        MainFragment fragment = MainScreen.start(MainIntents.createMainIntent(context));
        MainScreen.ready(fragment);
        // Precondition for the rest of the test: a fresh start already has the rating due.
        assertTrue(PromoState.isRateDue());
        MainScreen.clickMenuItem(fragment, 10);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.findViewById(R.id.ratingBar).getVisibility());
        View vote = dialog.findViewById(R.id.rate_button);
        assertEquals(View.VISIBLE, vote.getVisibility());
        // performClick returns true only when a click listener is set, so this also proves the
        // button is wired.
        assertTrue(vote.performClick());
        assertFalse(dialog.isShowing());
        assertFalse(PromoState.isRateDue());
        // The vote closes the dialog, clears the due flag and stores a click time within the click
        // itself, before any idling.
        assertFalse(TimeUtils.isUnset(GeneralOptions.getRateClickedGmt()));
        // The review flow is launched later on the looper: idle at most 25 rounds, stopping as
        // soon as one is recorded, then require exactly one so that a second launch fails too.
        for (int i = 0; i < 25 && launched.isEmpty(); i++) MainScreen.idle();
        assertEquals(1, launched.size());
    }
}
