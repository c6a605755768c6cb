/*
 * Drives landscape cards through the organizer helpers in LandscapeOrganizerActivityTest and
 * checks what each card shows and starts. Each test opens the organizer at a landscape and then
 * opens that landscape's card. It acts on views found by id, or on options-menu items found by
 * title through menuItem, which ServerLandscapeCardTest also uses. The edition lives in the shared
 * AppRegistry, so each test starts from a host reset after the previous one. Looper idling and
 * polling loops give asynchronous loads, dialogs and deletes time to finish before the assertions.
 */
package app.landscape.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import app.config.AppRegistry;
import app.config.EditionType;
import app.config.StoreLinks;
import yo.app.R;
import yo.app.start.HostTestSupport;
import yo.host.ui.landscape.LandscapeOrganizerActivityTest;
import yo.valdero.activity.ValdeRoActivity;

/**
 * The card of a premium landscape, opened from the organizer: the free edition the program starts
 * as (billing unpaid) offers to unlock it in the store or by an ad, the unlimited edition opens it.
 * A card shows its cover and asks where to show the landscape.
 * The card of a landscape of the user's own edits it in the photo editor and deletes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = app.HostApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandscapeCardTest {
    /**
     * This runs after every test, pass or fail. The locked-edition test expects FREE even when the
     * test that sets UNLIMITED ran before it.
     */
    @After
    public void reset() throws Exception {
        HostTestSupport.resetHost();
    }

    /**
     * Fails unless the view with this id exists and is VISIBLE, then returns it as a TextView so
     * the caller can read its label or click it. A hidden button fails here rather than later, on
     * a click that would do nothing.
     */
    private static TextView shownButton(Activity card, int id) {
        View button = card.findViewById(id);
        assertNotNull(button);
        assertEquals(View.VISIBLE, button.getVisibility());
        return (TextView) button;
    }

    @Test
    public void premiumLandscapeIsLockedForTheFreeEdition() throws Exception {
        View ocean = LandscapeOrganizerActivityTest.openOrganizerAt("Ocean");
        Activity card = LandscapeOrganizerActivityTest.openCard(ocean);

        TextView unlock = shownButton(card, R.id.unlockButton);
        assertEquals("Unlock landscape", unlock.getText().toString());
        unlock.performClick();
        // Past the card's own intent, the store page.
        Intent store;
        // The card can start other activities before the store page, and getNextStartedActivity
        // takes one intent off the queue per call. The loop skips ahead to the first ACTION_VIEW
        // intent, or stops at null when the queue runs out, and the assertion below then fails.
        do {
            store = shadowOf(card).getNextStartedActivity();
        } while (store != null && !Intent.ACTION_VIEW.equals(store.getAction()));
        assertNotNull(store);
        assertEquals(StoreLinks.getFallbackStoreUrl(), store.getDataString());

        // The ad stand-in never fills: the video unlocks nothing and the card stays open, so the
        // organizer gets no premium landscape back.
        TextView watch = shownButton(card, R.id.videoButton);
        assertEquals("Watch ad", watch.getText().toString());
        watch.performClick();
        // One second of main-looper time lets the ad request and its callbacks run before the
        // card's state is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(card.isFinishing());
        assertEquals("Unlock landscape", shownButton(card, R.id.unlockButton).getText().toString());
        // The edition is still FREE, so the unfilled video changed no licence.
        assertEquals(EditionType.FREE, AppRegistry.licenseType);
    }

    @Test
    public void premiumLandscapeOpensInTheUnlimitedEdition() throws Exception {
        View ocean = LandscapeOrganizerActivityTest.openOrganizerAt("Ocean");
        // Only a test's own call gives the paid edition.
        AppRegistry.licenseType = EditionType.UNLIMITED;
        Activity card = LandscapeOrganizerActivityTest.openCard(ocean);
        // In the paid edition the card's main button, id button, reads Open.
        assertEquals("Open", shownButton(card, R.id.button).getText().toString());
    }

    @Test
    public void cardShowsItsCoverAndAsksWhereToShowTheLandscape() throws Exception {
        Activity card = LandscapeOrganizerActivityTest.openCard(LandscapeOrganizerActivityTest.openOrganizerAt("Village"));
        ImageView cover = card.findViewById(R.id.blurred_card);
        // The cover loads in the background. Each round advances the looper 50 ms and sleeps 20 ms
        // of real time for worker threads. The loop stops once the ImageView has a drawable, or
        // after 100 rounds, about 7 seconds of looper and real time together.
        for (int i = 0; i < 100 && cover.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertNotNull("cover shown", cover.getDrawable());
        assertTrue("where to show offered", card.findViewById(R.id.landscape_binding).isShown());
        card.findViewById(R.id.landscape_binding).performClick();
        // Runs the posted work that shows the binding dialog, so getLatestDialog returns it.
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The second row of the choice list must read All locations. getChildAt only returns rows
        // that have already been laid out.
        assertEquals("All locations", ((TextView) choices.getChildAt(1).findViewById(R.id.title)).getText().toString());
    }

    /**
     * Finds a visible options-menu item by exact title, comparing with contentEquals because
     * titles are CharSequences. An item that exists but is hidden fails the same way as a missing
     * one, with an AssertionError naming the title.
     */
    public static MenuItem menuItem(Activity card, String title) {
        Menu menu = shadowOf(card).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle()) && menu.getItem(i).isVisible()) return menu.getItem(i);
        }
        throw new AssertionError(title + " not in the card's menu");
    }

    @Test
    public void userPhotoLandscapeIsEditedAndDeletedFromItsCard() throws Exception {
        // The Garden landscape file written here is the one later expected as the editor's data
        // and expected gone after Delete.
        File file = LandscapeOrganizerActivityTest.writeUserLandscape(RuntimeEnvironment.getApplication(), "Garden");
        Activity organizer = (Activity) LandscapeOrganizerActivityTest.openOrganizerAt("Village").getContext();
        LandscapeOrganizerActivityTest.showCategory(organizer, "My landscapes");
        // The My landscapes category fills asynchronously, so the test waits until a view with the
        // text Garden exists.
        LandscapeOrganizerActivityTest.waitFor(() -> LandscapeOrganizerActivityTest.findText(organizer.getWindow().getDecorView(), "Garden") != null);
        // The card is opened from the parent of the Garden text, the item view that handles the
        // click.
        Activity card = LandscapeOrganizerActivityTest.openCard((View) LandscapeOrganizerActivityTest.findText(organizer.getWindow().getDecorView(), "Garden").getParent());
        // Passes for both INVISIBLE and GONE, as long as the progress view is not showing.
        assertTrue(card.findViewById(R.id.main_progress).getVisibility() != View.VISIBLE);
        shadowOf(organizer).getNextStartedActivityForResult(); // the card itself

        shadowOf(card).clickMenuItem(menuItem(card, "Erase the sky").getItemId());
        // This reads the card's own queue, so it returns the intent that the Erase the sky item
        // started for a result.
        Intent editor = shadowOf(card).getNextStartedActivityForResult().intent;
        assertEquals(ValdeRoActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(ValdeRoActivity.ACTION_OPEN_LANDSCAPE, editor.getAction());
        assertEquals(Uri.fromFile(file), editor.getData());

        shadowOf(card).clickMenuItem(menuItem(card, "Delete").getItemId());
        // Lets the delete confirmation dialog appear before its positive button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Deletion is asynchronous: the test waits until the file is gone and the card is
        // finishing.
        LandscapeOrganizerActivityTest.waitFor(() -> !file.exists() && card.isFinishing());
        // The result code the card hands back after a delete is pinned to 12.
        assertEquals(12, shadowOf(card).getResultCode());
    }
}
