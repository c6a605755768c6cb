/*
 * Drives the location picker and the properties screen it opens under Robolectric, with searches
 * and info downloads answered by a local weather server that runs for the whole class. Because
 * those answers arrive from other threads, each wait advances the main looper and sleeps in real
 * time together, polling until a row, a dialog text or a finish shows or a 10 s deadline passes.
 * The public static helpers can be called from other test classes: pick chains open, waitForRow
 * and a row click, then returns the caller to the main screen and destroys the picker. The host's
 * location manager, read through AppRegistry, holds the recent places and home the tests check,
 * and the host is reset after each test.
 */
package yo.location.ui.mp.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.HostApplication;
import app.config.AppRegistry;
import app.location.LocationIds2;
import app.location.LocationInfoCollection;
import app.location.LocationManager2;
import app.location.LocationInfoDownloadTask;
import app.location.LocationPoint;
import weatherserver.WeatherServer;
import yo.app.R;
import yo.app.start.HostTestSupport;
import yo.location.ui.mp.properties.LocationPropertiesActivity;

/**
 * The location picker, started as the main screen starts it (no extras, for a result): a place
 * typed in the editor is searched on the location server, its row is shown, and tapping the row
 * returns its id as "locationId" and keeps it among the recent locations. A recent location not
 * loaded yet is named once its info is downloaded; its row menu deletes it (with undo) and opens
 * its properties, where it is renamed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationPickerActivityTest {

    /**
     * Started once before the first test and stopped in stopServer after the last, so every test
     * in the class shares one server.
     */
    @BeforeClass
    public static void startServer() {
        // the location server's search is served on the same port
        WeatherServer.start();
    }

    @AfterClass
    public static void stopServer() {
        WeatherServer.stop();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after each test; the tests call waitForHost again before they touch the location
        // manager.
        HostTestSupport.resetHost();
    }

    private static void idle() throws InterruptedException {
        // Runs the main looper's tasks due within 20 ms of its clock, then the real sleep lets
        // background threads post their answers; callers repeat this in loops so both sides make
        // progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Thread.sleep(20);
    }

    /** Opens the picker with a place whose info is not loaded as the only recent location. */
    private static ActivityController<LocationPickerActivity> openWithRecent(String id) throws Exception {
        HostTestSupport.waitForHost();
        LocationManager2 locations = AppRegistry.INSTANCE.getBilling();
        // The place must not be known yet, so the picker has to download its info before the row
        // gets its name, which is what the callers wait for.
        assertNull(LocationInfoCollection.findById(id));
        locations.addRecent(id);
        locations.apply();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), LocationPickerActivity.class);
        // No extras and not started for a result; setup runs the activity through create, start
        // and resume.
        return Robolectric.buildActivity(LocationPickerActivity.class, start).setup();
    }

    /**
     * Opens the location search that [caller] asked for, types [typed] (null: none, the recent
     * places show) and taps the row [title]; [caller] gets the picker's result, and the finished
     * picker is destroyed, as Android does.
     */
    public static void pick(Activity caller, String typed, String title) throws Exception {
        ActivityController<LocationPickerActivity> controller = open(caller);
        LocationPickerActivity picker = controller.get();
        // With null the editor stays empty and the list shows the recent places.
        if (typed != null) ((EditText) picker.findViewById(R.id.editor)).setText(typed);
        // If no row titled this way shows within 10 s, waitForRow returns null and the click
        // throws, failing the calling test.
        waitForRow(picker, title).performClick();
        // Runs the click's posted work so the picker's result is set before the caller is taken
        // back to the main screen.
        shadowOf(Looper.getMainLooper()).idle();
        yo.host.ui.landscape.LandscapeOrganizerActivityTest.returnToMainScreen(caller, picker);
        controller.pause().stop().destroy();
    }

    /** The location search that [caller] asked for, set up as Android starts it. */
    public static ActivityController<LocationPickerActivity> open(Activity caller) {
        // Takes and removes the caller's next recorded start-for-result; if there is none,
        // Robolectric returns null and reading intent throws.
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(LocationPickerActivity.class, request).setup();
    }

    /** The picker's row titled [title], once it shows (null after 10 s). */
    public static View waitForRow(LocationPickerActivity activity, String title) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.suggestion_list);
        // The deadline is in wall-clock time, and each pass idles about 40 ms, so roughly 250
        // passes fit.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            idle();
            // Only rows the RecyclerView has laid out as children are checked, and the first whose
            // title matches exactly is returned.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) return row;
            }
        }
        return null;
    }

    /** Presses the row's menu button and picks the menu item with the given title. */
    public static void pickFromMenu(View row, String title) throws InterruptedException {
        View menuButton = row.findViewById(R.id.info_button);
        assertEquals(View.VISIBLE, menuButton.getVisibility());
        menuButton.performClick();
        idle();
        // The row menu is looked up as the newest popup window the application shadow recorded, so
        // it must be the one the click above opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("row menu shown", popup != null && popup.isShowing());
        ListView items = findList(popup.getContentView());
        ListAdapter adapter = items.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            MenuItem item = (MenuItem) adapter.getItem(i);
            // contentEquals compares the title's characters, since getTitle returns a CharSequence
            // rather than a String.
            if (title.contentEquals(item.getTitle())) {
                // The click goes through the ListView with a view freshly made by the adapter, as
                // a tap on that item would.
                items.performItemClick(adapter.getView(i, null, items), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Depth-first search of the popup's views; returns the first ListView met, or null when there
     * is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Depth-first search for a TextView whose text equals the given one exactly; buttons are
     * TextViews, so the snackbar's Undo action is found this way.
     */
    public static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void recentPlaceIsNamedAndDeletedWithUndo() throws Exception {
        LocationPickerActivity activity = openWithRecent("gn:2950159").get();
        // Berlin can only be the title once the info for gn:2950159 has been downloaded, since
        // openWithRecent asserted it was unknown.
        View row = waitForRow(activity, "Berlin");
        assertNotNull("recent row named", row);

        pickFromMenu(row, "Delete");
        LocationManager2 locations = AppRegistry.INSTANCE.getBilling();
        // Delete takes the place out of the recent list at once, before any undo.
        assertFalse(locations.getRecentLocations().contains("gn:2950159"));
        TextView undo = null;
        // Up to 50 polls of about 40 ms each, so the undo text has about 2 s to appear.
        for (int i = 0; i < 50 && undo == null; i++) {
            idle();
            undo = findText(activity.getWindow().getDecorView(), "Undo");
        }
        assertNotNull("undo offered", undo);
        undo.performClick();
        idle();
        assertTrue(locations.getRecentLocations().contains("gn:2950159"));
        assertNotNull("row back", waitForRow(activity, "Berlin"));
    }

    @Test
    public void propertiesRenameTheRecentPlaceAndMakeItHome() throws Exception {
        ActivityController<LocationPickerActivity> picker = openWithRecent("gn:2867714");
        LocationPickerActivity activity = picker.get();
        View row = waitForRow(activity, "Munich");
        assertNotNull("recent row named", row);

        pickFromMenu(row, "Properties");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LocationPropertiesActivity.class.getName(), started.getComponent().getClassName());
        // requireIdPart yields the part after the prefix: "gn:2867714" gives the asserted
        // "2867714".
        assertEquals("2867714", LocationIds2.INSTANCE.requireIdPart(started.getStringExtra("extra_location_id")));
        // The properties screen is built from the intent the picker started, as Android would
        // start it.
        ActivityController<LocationPropertiesActivity> properties =
                Robolectric.buildActivity(LocationPropertiesActivity.class, started).setup();
        idle();
        LocationPropertiesActivity screen = properties.get();
        assertFalse("properties screen open", screen.isFinishing());
        assertEquals("Munich", screen.getTitle().toString());

        // Rename and Set as Home from the toolbar menu
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_rename));
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.input_text);
        name.setText("Munich Centre");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Munich Centre", screen.getTitle().toString());
        // Making the place home changes the screen's title from the new name to "Home".
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_make_home));
        assertEquals("Home", screen.getTitle().toString());

        // Back leaves the screen with its result
        picker.pause();
        screen.onBackPressed();
        idle();
        assertTrue(screen.isFinishing());
        ShadowActivity shadow = shadowOf(screen);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(shadow.getResultIntent().getBooleanExtra("extra_location_renamed", false));
        assertTrue(shadow.getResultIntent().getBooleanExtra("exta_location_changed", false));
        // The home is stored with its prefixed id, while the extra above carried the id with the
        // prefix included.
        assertEquals("gn:2867714", AppRegistry.INSTANCE.getBilling().getFixedHomeId());

        picker.resume();
        // After resuming, the home row is titled "Home" and the place's new name moves to its
        // subtitle.
        View home = waitForRow(activity, "Home");
        assertNotNull("home row", home);
        assertEquals("Munich Centre", ((TextView) home.findViewById(R.id.subtitle)).getText().toString());
    }

    @Test
    public void searchedPlaceIsReturnedAndKeptAsRecent() throws Exception {
        HostTestSupport.waitForHost();
        // as MainFragment.openLocationSearch() starts it
        Intent start = new Intent(RuntimeEnvironment.getApplication(), LocationPickerActivity.class);
        // Built with no extras, like openWithRecent, so the picker opens in its plain search mode.
        LocationPickerActivity activity = Robolectric.buildActivity(LocationPickerActivity.class, start).setup().get();
        idle();

        EditText editor = activity.findViewById(R.id.editor);
        assertNotNull("search editor", editor);
        editor.setText("Paris");

        // the home row shows until the search's answer replaces the list
        RecyclerView list = activity.findViewById(R.id.suggestion_list);
        View row = null;
        long end = System.currentTimeMillis() + 10_000;
        // Only the first child is checked: the list first holds the home row, and the search
        // answer must replace it rather than be added below it.
        while (row == null && System.currentTimeMillis() < end) {
            idle();
            View first = list.getChildAt(0);
            if (first != null && "Paris, Ile-de-France, France".equals(
                    ((TextView) first.findViewById(R.id.title)).getText().toString())) {
                row = first;
            }
        }
        assertNotNull("search result row", row);
        // Exactly one item means the search answer replaced the home row entirely.
        assertEquals(1, list.getAdapter().getItemCount());

        row.performClick();
        // the picker answers once the place's info is downloaded
        end = System.currentTimeMillis() + 10_000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) idle();

        assertTrue(activity.isFinishing());
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The result carries the bare id "2988507", while the recent list below keeps
        // "gn:2988507".
        assertEquals("2988507", shadow.getResultIntent().getStringExtra("locationId"));
        // The recent list's text is the failure message, showing what was kept instead.
        assertTrue(AppRegistry.INSTANCE.getBilling().getRecentLocations().toString(),
                AppRegistry.INSTANCE.getBilling().getRecentLocations().contains("gn:2988507"));
    }

    @Test
    public void recentLocationRowShowsItsWeather() throws Exception {
        HostTestSupport.waitForHost();
        // London's info is known (downloaded as a search pick does) and London is a recent place.
        LocationInfoDownloadTask download = new LocationInfoDownloadTask(new LocationPoint("gn:2643743"));
        download.start();
        while (!download.isFinished()) idle();
        AppRegistry.INSTANCE.getBilling().addRecent("gn:2643743");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), LocationPickerActivity.class);
        LocationPickerActivity activity = Robolectric.buildActivity(LocationPickerActivity.class, start).setup().get();

        RecyclerView list = activity.findViewById(R.id.suggestion_list);
        // Starts empty, which has no digit, so the loop runs at least once.
        String badge = "";
        long end = System.currentTimeMillis() + 10_000;
        // Polls until the London row's badge holds a digit, as a temperature such as "12°" would,
        // or 10 s pass; a badge of "" or a bare "°" keeps the loop going.
        while (!badge.matches(".*\\d.*") && System.currentTimeMillis() < end) {
            idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                TextView title = row.findViewById(R.id.title);
                if (title != null && "London".equals(title.getText().toString())) {
                    badge = ((TextView) row.findViewById(R.id.badge_text)).getText().toString();
                }
            }
        }
        assertTrue("temperature in London's badge: " + badge, badge.matches(".*\\d.*"));
    }
}
