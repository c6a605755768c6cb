/*
 * Drives the landscape organizer in Robolectric with native graphics, through public static
 * helpers that other tests can call as well. The helpers advance the main looper in 50 ms steps,
 * with short real sleeps so the app's background threads can progress. They locate views by their
 * visible text. A started child activity is simulated by taking the captured request and handing
 * the child's result back with receiveResult. Tests chain openOrganizerAt or openAt, then
 * showCategory, openCard and pressOpen.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.backstack.MainFragment;
import app.backstack.MainScreen;
import app.model.FileLandscapeRepository;
import app.intent.ForecastIntents;
import app.res.ActionKeys;
import yo.app.R;
import yo.app.start.HostTestSupport;
import yo.host.ui.landscape.card.LandscapeCardActivity;
import yo.valdero.activity.ValdeRoActivity;

/**
 * The organizer, opened for the home location as the main screen opens it, lists the native
 * landscapes; tapping one opens its card, and Open on the card returns the landscape to the caller.
 * The camera (menu) and the gallery ("Create landscape from your photo") open from the organizer, a
 * gallery photo opens in the photo editor; "See all" shows a category's grid, where a selection is deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = app.HostApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandscapeOrganizerActivityTest {
    @After
    public void resetHost() throws Exception {
        // Only MainScreen.stop runs after each test; it shuts down the main screen that
        // builtInLandscapesShowTheirThumbnails starts.
        MainScreen.stop();
    }

    /** Starts the organizer for #home and waits until the landscape named [name] is shown. */
    public static View openOrganizerAt(String name) throws Exception {
        // The intent is the one ForecastIntents builds for the #home location, with the
        // openEnabled extra added.
        Intent intent = ForecastIntents.createLandscapeOrganizerIntent("#home").putExtra("openEnabled", true);
        return openAt(LandscapeOrganizerActivity.class, intent, name);
    }

    /** Starts the organizer activity [type] with [intent] and waits until the landscape named [name] is shown. */
    public static View openAt(Class<? extends Activity> type, Intent intent, String name) throws Exception {
        HostTestSupport.waitForHost();
        // The host is awaited before building, so the activity starts against a ready host.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        View found = null;
        // At most 200 rounds, each giving 50 ms of looper time and 20 ms of real time; if the name
        // never appears, assertNotNull fails with "<name> shown".
        for (int i = 0; i < 200 && found == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            found = findText(activity.getWindow().getDecorView(), name);
        }
        assertNotNull(name + " shown", found);
        // The parent of the matching label is returned, i.e. the landscape's item, which callers
        // click or use for its Activity context.
        return (View) found.getParent();
    }

    /** Runs the main looper (and the app's background work) until [done] holds, for at most 10 s. */
    public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Same 200-round budget as openAt; the condition is evaluated once more for the assert, so
        // one that turns true during the last round still passes.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Scrolls the organizer's categories until the one titled [title] shows; its title view. */
    public static View showCategory(Activity organizer, String title) {
        RecyclerView categories = organizer.findViewById(R.id.organizer_categories);
        // Each adapter position is scrolled to in turn and the looper idled so the RecyclerView
        // binds it; only views inside the category list are searched, and the first title found
        // wins. An empty adapter, or no match at any position, ends in the AssertionError.
        for (int i = 0; i < categories.getAdapter().getItemCount(); i++) {
            categories.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            View found = findText(categories, title);
            if (found != null) return found;
        }
        throw new AssertionError(title + " not shown");
    }

    /** A landscape of the user's own: a landscape file in the folder of "My landscapes". */
    public static File writeUserLandscape(Context context, String name) throws Exception {
        // Storage permissions are granted on the application shadow before the landscape folder is
        // created or written.
        shadowOf((android.app.Application) context.getApplicationContext()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        File dir = new File(FileLandscapeRepository.LocalCollectionInfoSaver.getDirectoryPath(1));
        // Either an existing directory or a successful mkdirs passes.
        assertTrue(dir.isDirectory() || dir.mkdirs());
        File file = new File(dir, name + ".yla");
        // The .yla file is a zip holding three entries copied byte for byte from the app's
        // landscape/plain assets; try-with-resources closes the zip before the file is returned.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : new String[]{"landscape.ywlj", "photo.jpg", "mask.png"}) {
                zip.putNextEntry(new ZipEntry(entry));
                try (InputStream in = context.getAssets().open("landscape/plain/" + entry)) {
                    in.transferTo(zip);
                }
            }
        }
        return file;
    }

    /**
     * Sends both the key-down and key-up events of Back to the decor view, then idles so any
     * fragment pop or finish the press posts has run.
     */
    public static void pressBack(Activity activity) {
        View window = activity.getWindow().getDecorView();
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string exactly;
     * contentEquals compares characters, so styled text still matches. Returns null when nothing
     * matches.
     */
    public static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Taps the landscape [item] and starts the card the organizer asked for; the card's comments
     * come from the comments server stand-in on this machine.
     */
    public static Activity openCard(View item) {
        // The comments server is started before the tap, so the card can load its comments.
        commentsserver.CommentsServer.start();
        Activity organizer = (Activity) item.getContext();
        item.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // peek leaves the request in the queue, so pressOpen and backFromSeeAll can later take it
        // with getNextStartedActivityForResult.
        Intent card = shadowOf(organizer).peekNextStartedActivityForResult().intent;
        assertEquals(LandscapeCardActivity.class.getName(), card.getComponent().getClassName());
        // the card's manifest entry (READY): a theme without action bar, the card brings its toolbar
        ActivityInfo info = new ActivityInfo();
        info.name = LandscapeCardActivity.class.getName();
        info.packageName = organizer.getPackageName();
        info.theme = R.style.AppTheme_NoActionBar;
        shadowOf(organizer.getPackageManager()).addOrUpdateActivity(info);
        // The card is built from the exact intent the organizer started, carrying the organizer's
        // extras; one second of looper time lets it load.
        Activity cardActivity = Robolectric.buildActivity(LandscapeCardActivity.class, card).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return cardActivity;
    }

    /**
     * Opens the organizer the main screen [main] asked for (its landscape button) at the
     * landscape [name] of the category [category], and returns that landscape's row.
     */
    public static View openFromMainScreen(Activity main, String category, String name) throws Exception {
        // This consumes the main screen's pending request. openAt waits for Village before
        // scrolling, so Village must be visible when the organizer first shows.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity organizer = (Activity) openAt(LandscapeOrganizerActivity.class, request, "Village").getContext();
        showCategory(organizer, category);
        // A missing name makes findText return null, which fails here with a NullPointerException.
        return (View) findText(organizer.getWindow().getDecorView(), name).getParent();
    }

    /** Once the [organizer] opened by openFromMainScreen (or a search) has finished, the main screen [main] gets its result. */
    public static void returnToMainScreen(Activity main, Activity organizer) {
        // Waits up to 20 s of real time, idling and parking 20 ms per round; the organizer's own
        // intent then stands as the request whose result the main screen receives.
        for (long end = System.currentTimeMillis() + 20_000; !organizer.isFinishing() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            java.util.concurrent.locks.LockSupport.parkNanos(20_000_000);
        }
        assertTrue(organizer.isFinishing());
        shadowOf(main).receiveResult(organizer.getIntent(), shadowOf(organizer).getResultCode(), shadowOf(organizer).getResultIntent());
    }

    /** Presses Open on the card of [item]; the organizer gets the card's result. */
    public static void chooseOnCard(View item) {
        pressOpen((Activity) item.getContext(), openCard(item));
    }

    /** Presses the shown Open on the [card] the [organizer] opened; the organizer gets the card's result. */
    public static void pressOpen(Activity organizer, Activity card) {
        // Open must be visible, not just present, before it is clicked.
        assertTrue("Open shown", card.findViewById(R.id.button).isShown());
        card.findViewById(R.id.button).performClick();
        // This takes the request openCard only peeked, and routes the card's result code and
        // intent back to the organizer as that request's result.
        Intent request = shadowOf(organizer).getNextStartedActivityForResult().intent;
        shadowOf(organizer).receiveResult(request, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void landscapeChosenOnItsCardIsReturned() throws Exception {
        View village = openOrganizerAt("Village");
        chooseOnCard(village);
        Activity organizer = (Activity) village.getContext();
        // After Open on the card, the organizer finishes with RESULT_OK and the card's landscape
        // id as selectedLandscapeId.
        assertTrue(organizer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(organizer).getResultCode());
        assertEquals("com.yowindow.village", shadowOf(organizer).getResultIntent().getStringExtra("selectedLandscapeId"));
    }

    @Test
    public void cameraFromTheMenuAndAGalleryPhotoFromTheCreateRowOpenThePhotoEditor() throws Exception {
        FragmentActivity organizer = (FragmentActivity) openOrganizerAt("Village").getContext();
        View window = organizer.getWindow().getDecorView();
        // the toolbar's menu offers the camera
        findText(window, "Add").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem camera = menu.getMenu().getItem(0);
        assertEquals("Camera", camera.getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(camera);
        shadowOf(Looper.getMainLooper()).idle();
        Intent capture = shadowOf(organizer).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Cancelling the capture leaves the organizer open for the gallery step.
        shadowOf(organizer).receiveResult(capture, Activity.RESULT_CANCELED, null);

        // the "Create landscape from your photo" row's gallery button
        File photo = new File(organizer.getCacheDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 64×48 PNG is written, so the picked URI points to a readable image file.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(organizer.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        View create = (View) showCategory(organizer, "Create landscape from your photo").getParent();
        create.findViewById(R.id.right_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(organizer).getNextStartedActivityForResult().intent;
        // The started intent wraps the ACTION_PICK intent in EXTRA_INTENT, so the action is read
        // from that inner intent.
        assertEquals(Intent.ACTION_PICK, pick.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        shadowOf(organizer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(Looper.getMainLooper()).idle();
        // After the photo is returned, the organizer starts the photo editor with the same file
        // URI as its data.
        Intent editor = shadowOf(organizer).getNextStartedActivityForResult().intent;
        assertEquals(ValdeRoActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(Uri.fromFile(photo), editor.getData());
    }

    @Test
    public void seeAllShowsTheGridWhereASelectedUserLandscapeIsDeleted() throws Exception {
        // The landscape file is written before the organizer opens, so My landscapes lists Garden.
        File file = writeUserLandscape(RuntimeEnvironment.getApplication(), "Garden");
        Activity organizer = (Activity) openOrganizerAt("Village").getContext();
        showCategory(organizer, "My landscapes");
        waitFor(() -> findText(organizer.getWindow().getDecorView(), "Garden") != null);
        View myLandscapes = (View) findText(organizer.getWindow().getDecorView(), "My landscapes").getParent();
        myLandscapes.findViewById(R.id.category_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = organizer.findViewById(R.id.list);
        // The grid holds exactly one item, Garden.
        waitFor(() -> grid.getChildCount() == 1);
        assertEquals("My landscapes", organizer.getTitle().toString());

        // a long press starts the selection mode, Back leaves it and the grid stays
        grid.getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(grid.getChildAt(0).isActivated());
        assertNotNull(findText(organizer.getWindow().getDecorView(), "Delete"));
        pressBack(organizer);
        assertTrue(!grid.getChildAt(0).isActivated() && !organizer.isFinishing());

        grid.getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        findText(organizer.getWindow().getDecorView(), "Delete").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !file.exists() && grid.getChildCount() == 0);

        // Back from the grid returns to the category list, where Village shows again.
        pressBack(organizer);
        assertNotNull(findText(organizer.getWindow().getDecorView(), "Village"));
        assertTrue(!organizer.isFinishing());
    }

    @Test
    public void backFromSeeAllReturnsToTheOrganizerWhoseCardStillChooses() throws Exception {
        View village = openOrganizerAt("Village");
        Activity organizer = (Activity) village.getContext();
        // a card opened and left with Back
        Activity card = openCard(village);
        // The card's request is taken before Back, so the card's result can be delivered against
        // it.
        Intent request = shadowOf(organizer).getNextStartedActivityForResult().intent;
        pressBack(card);
        shadowOf(organizer).receiveResult(request, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // See all of Village's category, a selection there, then Back: the organizer, no card
        ((View) village.getParent().getParent()).findViewById(R.id.category_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = organizer.findViewById(R.id.list);
        waitFor(() -> grid.getChildCount() > 0);
        grid.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A tap in the grid starts a card; it is answered with RESULT_CANCELED, so no landscape is
        // chosen.
        Intent gridCard = shadowOf(organizer).getNextStartedActivityForResult().intent;
        shadowOf(organizer).receiveResult(gridCard, Activity.RESULT_CANCELED, null);
        pressBack(organizer);
        View town = (View) findText(organizer.getWindow().getDecorView(), "Town").getParent();
        // Back from the grid must not start any further activity.
        assertNull(shadowOf(organizer).getNextStartedActivityForResult());

        // Town's card > Open returns Town
        chooseOnCard(town);
        assertTrue(organizer.isFinishing());
        assertEquals("com.yowindow.town", shadowOf(organizer).getResultIntent().getStringExtra("selectedLandscapeId"));
    }

    @Test
    public void aLandscapeFileOpenedFromTheMenuIsImported() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File file = new File(app.getCacheDir(), "Hill.yla");
        // Moving the written file into the cache dir leaves it outside the My landscapes folder;
        // renameTo returns false on failure, which fails the assert.
        assertTrue(writeUserLandscape(app, "Hill").renameTo(file));
        // a document picker, so the menu offers "Open file"
        ComponentName picker = new ComponentName("documents", "documents.Picker");
        // A package manager activity matching ACTION_OPEN_DOCUMENT for any type, with the default
        // and openable categories, is what makes Open file appear in the menu.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addDataType("*/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, filter);

        Activity organizer = (Activity) openOrganizerAt("Village").getContext();
        findText(organizer.getWindow().getDecorView(), "Add").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Open file is expected as the third item of the Add menu.
        MenuItem open = menu.getMenu().getItem(2);
        assertEquals("Open file", open.getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(open);
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(organizer).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(organizer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // the app's copy is listed and returned as the chosen landscape
        waitFor(organizer::isFinishing);
        Uri imported = Uri.parse(shadowOf(organizer).getResultIntent().getStringExtra("selectedLandscapeId"));
        // The returned id is a URI string whose path must name an existing file inside an
        // imported_landscapes folder.
        assertTrue(imported.toString(), new File(imported.getPath()).isFile() && imported.getPath().contains("imported_landscapes"));
    }

    /** The main screen's menu > Landscape: each built-in landscape of "Live landscapes" shows its own picture, not the placeholder. */
    @Test
    public void builtInLandscapesShowTheirThumbnails() throws Exception {
        MainFragment fragment = MainScreen.start(new Intent(Intent.ACTION_MAIN));
        MainScreen.ready(fragment);
        // Menu item 17 is expected to make the main screen start the organizer request that
        // openFromMainScreen consumes.
        MainScreen.clickMenuItem(fragment, 17);
        // The parent of Village's item is the horizontal RecyclerView of Live landscapes.
        RecyclerView row = (RecyclerView) openFromMainScreen(MainScreen.activity.get(), "Live landscapes", "Village").getParent();
        Bitmap placeholder = BitmapFactory.decodeResource(row.getResources(), ActionKeys.placeholder);
        // The centre pixel of the placeholder bitmap is the colour each thumbnail must move away
        // from.
        int grey = placeholder.getPixel(placeholder.getWidth() / 2, placeholder.getHeight() / 2);
        Set<Integer> colours = new HashSet<>();
        int count = row.getAdapter().getItemCount();
        for (int i = 0; i < count; i++) {
            row.scrollToPosition(i);
            int position = i;
            // A one-element array lets the lambda report the last centre pixel it read.
            int[] centre = {grey};
            // The condition is true only once the holder is bound, its picture holds a
            // BitmapDrawable, and that bitmap's centre pixel differs from the placeholder's.
            waitFor(() -> {
                RecyclerView.ViewHolder holder = row.findViewHolderForAdapterPosition(position);
                ImageView picture = holder == null ? null : holder.itemView.findViewById(R.id.item_picture);
                if (picture == null || !(picture.getDrawable() instanceof BitmapDrawable)) return false;
                Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
                centre[0] = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
                return centre[0] != grey;
            });
            colours.add(centre[0]);
        }
        // Ten distinct centre colours are required; landscapes whose centre pixels matched would
        // count once, so this also expects their centres to differ.
        assertEquals(10, colours.size());
    }
}
