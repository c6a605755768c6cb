package app.landscape.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.config.AppRegistry;
import app.config.EditionType;
import yo.app.R;
import yo.app.start.HostTestSupport;
import yo.host.ui.landscape.LandscapeOrganizerActivityTest;
import yo.valdero.activity.ValdeRoActivity;

/**
 * The card of a premium landscape, opened from the organizer: the free edition (billing unpaid)
 * offers to unlock it, the unlimited edition opens it. The card of a landscape of the user's own
 * edits it in the photo editor and deletes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = app.HostApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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

    private static MenuItem menuItem(Activity card, String title) {
        Menu menu = shadowOf(card).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle()) && menu.getItem(i).isVisible()) return menu.getItem(i);
        }
        throw new AssertionError(title + " not in the card's menu");
    }

    @Test
    public void userPhotoLandscapeIsEditedAndDeletedFromItsCard() throws Exception {
        File file = LandscapeOrganizerActivityTest.writeUserLandscape(RuntimeEnvironment.getApplication(), "Garden");
        Activity organizer = (Activity) LandscapeOrganizerActivityTest.openOrganizerAt("Village").getContext();
        LandscapeOrganizerActivityTest.showCategory(organizer, "My landscapes");
        LandscapeOrganizerActivityTest.waitFor(() -> LandscapeOrganizerActivityTest.findText(organizer.getWindow().getDecorView(), "Garden") != null);
        Activity card = LandscapeOrganizerActivityTest.openCard((View) LandscapeOrganizerActivityTest.findText(organizer.getWindow().getDecorView(), "Garden").getParent());
        assertTrue(card.findViewById(R.id.main_progress).getVisibility() != View.VISIBLE);
        shadowOf(organizer).getNextStartedActivityForResult(); // the card itself

        shadowOf(card).clickMenuItem(menuItem(card, "Erase the sky").getItemId());
        Intent editor = shadowOf(card).getNextStartedActivityForResult().intent;
        assertEquals(ValdeRoActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(ValdeRoActivity.ACTION_OPEN_LANDSCAPE, editor.getAction());
        assertEquals(Uri.fromFile(file), editor.getData());

        shadowOf(card).clickMenuItem(menuItem(card, "Delete").getItemId());
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LandscapeOrganizerActivityTest.waitFor(() -> !file.exists() && card.isFinishing());
        assertEquals(12, shadowOf(card).getResultCode());
    }
}
