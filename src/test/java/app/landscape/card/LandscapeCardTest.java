package app.landscape.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.config.AppRegistry;
import app.config.EditionType;
import yo.app.R;
import yo.app.start.HostTestSupport;
import yo.host.ui.landscape.LandscapeOrganizerActivityTest;

/**
 * The card of a premium landscape, opened from the organizer: the free edition (billing unpaid)
 * offers to unlock it, the unlimited edition opens it. A card shows its cover and asks where to
 * show the landscape.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = app.HostApplication.class)
public class LandscapeCardTest {
    @After
    public void reset() throws Exception {
        AppRegistry.licenseType = EditionType.UNLIMITED;
        HostTestSupport.resetHost();
    }

    private String actionButtonText(EditionType edition) throws Exception {
        View ocean = LandscapeOrganizerActivityTest.openOrganizerAt("Ocean");
        AppRegistry.licenseType = edition;
        Activity card = LandscapeOrganizerActivityTest.openCard(ocean);
        View button = card.findViewById(edition == EditionType.FREE ? R.id.unlockButton : R.id.button);
        assertNotNull(button);
        assertEquals(View.VISIBLE, button.getVisibility());
        return ((TextView) button).getText().toString();
    }

    @Test
    public void premiumLandscapeIsLockedForTheFreeEdition() throws Exception {
        assertEquals("Unlock landscape", actionButtonText(EditionType.FREE));
    }

    @Test
    public void premiumLandscapeOpensInTheUnlimitedEdition() throws Exception {
        assertEquals("Open", actionButtonText(EditionType.UNLIMITED));
    }

    @Test
    public void cardShowsItsCoverAndAsksWhereToShowTheLandscape() throws Exception {
        Activity card = LandscapeOrganizerActivityTest.openCard(LandscapeOrganizerActivityTest.openOrganizerAt("Village"));
        ImageView cover = card.findViewById(R.id.blurred_card);
        for (int i = 0; i < 100 && cover.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertNotNull("cover shown", cover.getDrawable());
        card.findViewById(R.id.landscape_binding).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("All locations", ((TextView) choices.getChildAt(1).findViewById(R.id.title)).getText().toString());
    }
}
