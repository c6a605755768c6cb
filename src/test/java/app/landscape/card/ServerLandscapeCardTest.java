package app.landscape.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import landscapeserver.LandscapeServer;
import yo.app.R;
import yo.app.start.HostTestSupport;
import yo.host.ui.landscape.LandscapeOrganizerActivityTest;

/**
 * The card of a server landscape likes and unlikes it on the landscape server and shares its
 * cover. Its own class: the share goes through the cache folder of the process's first
 * Application, which only a process's first test has as its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = app.HostApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerLandscapeCardTest {
    @After
    public void reset() throws Exception {
        HostTestSupport.resetHost();
        LandscapeServer.stop();
    }

    @Test
    public void serverLandscapeIsLikedUnlikedAndSharedOnItsCard() throws Exception {
        LandscapeServer.start();
        Activity organizer = (Activity) LandscapeOrganizerActivityTest.openOrganizerAt("Village").getContext();
        // the showcase's groups come from the server after the organizer opens
        LandscapeOrganizerActivityTest.waitFor(() -> {
            try {
                return LandscapeOrganizerActivityTest.showCategory(organizer, "Nature") != null;
            } catch (AssertionError e) {
                return false;
            }
        });
        LandscapeOrganizerActivityTest.waitFor(() -> LandscapeOrganizerActivityTest.findText(organizer.getWindow().getDecorView(), "Meadow") != null);
        Activity card = LandscapeOrganizerActivityTest.openCard((View) LandscapeOrganizerActivityTest.findText(organizer.getWindow().getDecorView(), "Meadow").getParent());
        TextView count = card.findViewById(R.id.like_count);
        ToggleButton like = card.findViewById(R.id.like_button);
        LandscapeOrganizerActivityTest.waitFor(() -> "0".contentEquals(count.getText()) && !like.isChecked());

        card.findViewById(R.id.likes_section).performClick();
        LandscapeOrganizerActivityTest.waitFor(() -> "1".contentEquals(count.getText()) && like.isChecked());
        like.performClick();
        LandscapeOrganizerActivityTest.waitFor(() -> "0".contentEquals(count.getText()) && !like.isChecked());

        // Share hands its cover to the share chooser
        shadowOf(card).clickMenuItem(LandscapeCardTest.menuItem(card, "Share").getItemId());
        Intent[] chooser = {null};
        LandscapeOrganizerActivityTest.waitFor(() -> {
            for (Intent started; (started = shadowOf(card).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_CHOOSER.equals(started.getAction())) chooser[0] = started;
            }
            return chooser[0] != null;
        });
        // the cover is a JPEG picture, so the apps that take pictures are offered
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/jpeg", send.getType());
    }
}
