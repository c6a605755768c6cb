package app.backstack;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.RatingBar;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.HostApplication;
import app.datetime.TimeUtils;
import app.settings2.GeneralOptions;
import app.settings2.PromoState;
import yo.app.R;

/** Rate: while a rating is due the rate dialog asks for one; a high rating is recorded and goes to the store review. */
@RunWith(RobolectricTestRunner.class)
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
        MainScreen.stop();
    }

    @Test
    public void dueRatingIsAskedAndAHighOneGoesToTheReview() throws Exception {
        MainFragment fragment = MainScreen.start(MainIntents.createMainIntent(RuntimeEnvironment.getApplication()));
        assertTrue(PromoState.isRateDue());
        fragment.rateApp();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(5f);
        assertTrue(dialog.findViewById(R.id.rate_button).performClick());
        assertFalse(dialog.isShowing());
        assertFalse(PromoState.isRateDue());
        assertFalse(TimeUtils.isUnset(GeneralOptions.getRateClickedGmt()));
    }
}
