package yo.valdero.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import androidx.appcompat.app.AppCompatActivity;

import app.backstack.MainFragment;
import app.backstack.MainScreen;
import app.landscape.card.LandscapeCardTest;
import app.main.AppBase;
import app.photo.PhotoData;
import app.photo.PhotoLandscapeHelper;
import photo.save.FileStorageSaver;

import render.GlFrameDriver;
import skymaskserver.SkyMaskServer;
import weatherserver.WeatherServer;
import yo.app.R;
import yo.app.start.HostTestSupport;
import yo.host.ui.landscape.LandscapeOrganizerActivityTest;
import yo.lib.gl.stage.YoGLSurfaceView;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeManifest;
import yo.lib.mp.gl.landscape.model.LandscapeTransform;

/**
 * The photo editor, started as the organizer starts it for a camera or a gallery photo: the sky
 * comes from the sky-mask server (automatic) or is painted by hand (manual), the landscape is saved
 * as a landscape file of the user's own and handed back to the organizer, which chooses it and
 * lists it. A landscape's card opens the editor on the step of its action, and the properties step
 * gives the new landscape its name. The part chosen on the Pan and Crop step is saved and framed on
 * the main screen; a picked file that is no picture shows the error, and Back leaves the editor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = app.HostApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ValdeRoActivityTest {
    /** The GL views of the editor's steps get their frames here, as there is no GL thread. */
    private final Map<View, GlFrameDriver> drivers = new HashMap<>();

    @BeforeClass
    public static void startServers() {
        SkyMaskServer.start();
        WeatherServer.start();
    }

    @AfterClass
    public static void stopServers() {
        SkyMaskServer.stop();
        WeatherServer.stop();
    }

    @After
    public void resetHost() throws Exception {
        for (GlFrameDriver driver : drivers.values()) driver.stop();
        MainScreen.stop();
    }

    /** A photo [width] px wide (blue sky over green ground) written to [out]. */
    private static void writePhoto(OutputStream out, int width) {
        Bitmap bitmap = Bitmap.createBitmap(width, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(80, 160, 220));
        canvas.clipRect(0, 140, width, 240);
        canvas.drawColor(Color.rgb(60, 140, 40));
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }

    /** The organizer opens the editor for a gallery photo [width] px wide; the editor it asked for. */
    private Activity openEditorFromOrganizer(Activity organizer, int width) throws Exception {
        File photo = new File(organizer.getCacheDir(), "gallery.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            writePhoto(out, width);
        }
        return pickFromGallery(organizer, photo);
    }

    /** The organizer's gallery button, [file] picked there; the editor the organizer asked for. */
    private Activity pickFromGallery(Activity organizer, File file) throws Exception {
        shadowOf(organizer.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        View create = (View) LandscapeOrganizerActivityTest.showCategory(organizer, "Create landscape from your photo").getParent();
        create.findViewById(R.id.right_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(organizer).getNextStartedActivityForResult().intent;
        shadowOf(organizer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return startEditor(organizer);
    }

    /** The organizer's camera (its Add menu) takes a photo and the organizer opens the editor for it. */
    private Activity openEditorFromCamera(Activity organizer) throws Exception {
        shadowOf(organizer.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        LandscapeOrganizerActivityTest.findText(organizer.getWindow().getDecorView(), "Add").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent capture = shadowOf(organizer).getNextStartedActivityForResult().intent;
        try (OutputStream out = organizer.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            writePhoto(out, 320);
        }
        shadowOf(organizer).receiveResult(capture, Activity.RESULT_OK, null);
        return startEditor(organizer);
    }

    private Activity startEditor(Activity organizer) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(organizer).peekNextStartedActivityForResult().intent;
        Activity editor = Robolectric.buildActivity(ValdeRoActivity.class, intent).setup().get();
        run(editor, 2000);
        return editor;
    }

    /** The organizer's card of the user's own landscape [name], from "My landscapes". */
    private static Activity openCardOf(String name) throws Exception {
        return openCardOf((Activity) LandscapeOrganizerActivityTest.openOrganizerAt("Village").getContext(), name);
    }

    private static Activity openCardOf(Activity organizer, String name) throws Exception {
        LandscapeOrganizerActivityTest.showCategory(organizer, "My landscapes");
        LandscapeOrganizerActivityTest.waitFor(() -> LandscapeOrganizerActivityTest.findText(organizer.getWindow().getDecorView(), name) != null);
        return LandscapeOrganizerActivityTest.openCard((View) LandscapeOrganizerActivityTest.findText(organizer.getWindow().getDecorView(), name).getParent());
    }

    /** The editor the [card] starts for its menu item [action]. */
    private AppCompatActivity openFromCard(Activity card, String action) throws Exception {
        shadowOf(card).clickMenuItem(LandscapeCardTest.menuItem(card, action).getItemId());
        Intent intent = shadowOf(card).getNextStartedActivityForResult().intent;
        AppCompatActivity editor = (AppCompatActivity) Robolectric.buildActivity(ValdeRoActivity.class, intent).setup().get();
        run(editor, 1500);
        return editor;
    }

    /** Runs the looper (and the GL frames of the editor's views) for [millis] of real time. */
    private void run(Activity editor, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            drive(editor.getWindow().getDecorView());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private void drive(View view) {
        if (view instanceof YoGLSurfaceView && !drivers.containsKey(view)) {
            GlFrameDriver driver = new GlFrameDriver(((YoGLSurfaceView) view).renderer, 320, 240);
            drivers.put(view, driver);
            // as a GLSurfaceView stops its GL thread when it leaves the window
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    driver.stop();
                }
            });
            driver.start();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) drive(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Presses the step's shown "Next" or "Done" button and lets the next step come up. */
    private void next(Activity editor, String label) throws InterruptedException {
        View button = findButton(editor.findViewById(R.id.sky_eraser_fragment_container), label);
        assertNotNull(label + " shown", button);
        button.performClick();
        run(editor, 1500);
    }

    private static View findButton(View view, String label) {
        if (view instanceof Button && view.isShown() && label.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findButton(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The editor's steps after the sky: horizon level, then crop, whose Done saves; the saved mask. */
    private Bitmap saveAndReadMask(Activity editor, Activity organizer) throws Exception {
        next(editor, "Next");
        try (ZipFile zip = new ZipFile(save(editor, organizer))) {
            return BitmapFactory.decodeStream(zip.getInputStream(zip.getEntry("mask.png")));
        }
    }

    /** Done on the crop step saves; the organizer gets the editor's result and chooses it. The saved file. */
    private File save(Activity editor, Activity organizer) throws Exception {
        next(editor, "Done");
        assertTrue(editor.isFinishing());
        Intent result = shadowOf(editor).getResultIntent();
        File saved = new File(result.getData().getPath());
        try (ZipFile zip = new ZipFile(saved)) {
            assertNotNull(zip.getEntry("landscape.ywlj"));
            assertNotNull(zip.getEntry("photo.jpg"));
            // the organizer gets the editor's result and chooses the new landscape
            Intent request = shadowOf(organizer).getNextStartedActivityForResult().intent;
            shadowOf(organizer).receiveResult(request, shadowOf(editor).getResultCode(), result);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(organizer.isFinishing());
            assertEquals(result.getData().toString(), shadowOf(organizer).getResultIntent().getStringExtra("selectedLandscapeId"));
            return saved;
        }
    }

    @Test
    public void skyFromTheSkyMaskServerIsSavedAsTheNewLandscapesMask() throws Exception {
        int uploads = SkyMaskServer.start().getUploadCount();
        Activity organizer = (Activity) LandscapeOrganizerActivityTest.openOrganizerAt("Village").getContext();
        Activity editor = openEditorFromCamera(organizer);
        next(editor, "Next");
        // "Automatically" is the chosen way; the server's mask is there, the sky eraser shows it
        next(editor, "Next");
        assertEquals(uploads + 1, SkyMaskServer.start().getUploadCount());
        next(editor, "Next");
        Bitmap mask = saveAndReadMask(editor, organizer);
        assertEquals(320, mask.getWidth());
        assertEquals(255, Color.alpha(mask.getPixel(160, 20)));
        assertEquals(0, Color.alpha(mask.getPixel(160, 220)));

        // the organizer lists it among the user's own landscapes, and its card's Properties name it
        AppCompatActivity properties = openFromCard(openCardOf("p1"), "Properties");
        // its thumbnail: a drawn sky (not the photo's) over the photo's green ground
        Bitmap thumb = ((BitmapDrawable) ((ImageView) properties.findViewById(R.id.thumb_preview)).getDrawable()).getBitmap();
        int sky = thumb.getPixel(thumb.getWidth() / 2, 2), ground = thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() - 3);
        assertTrue(Math.abs(Color.red(sky) - 80) + Math.abs(Color.green(sky) - 160) + Math.abs(Color.blue(sky) - 220) > 30);
        assertTrue(Color.green(ground) > Color.red(ground) + 40 && Color.green(ground) > Color.blue(ground) + 40);
        EditText name = properties.findViewById(R.id.landscape_name);
        assertTrue(name.isEnabled());
        name.setText("Garden");
        next(properties, "Done");
        assertTrue(properties.isFinishing());
        openCardOf("Garden"); // listed, and its card opens, under its new name
    }

    @Test
    public void landscapeRenamedInPropertiesIsListedAndOpensUnderItsNewName() throws Exception {
        LandscapeOrganizerActivityTest.writeUserLandscape(RuntimeEnvironment.getApplication(), "Harbour walk");
        Activity organizer = (Activity) LandscapeOrganizerActivityTest.openOrganizerAt("Village").getContext();
        Activity card = openCardOf(organizer, "Harbour walk");
        Intent request = shadowOf(organizer).getNextStartedActivityForResult().intent;
        AppCompatActivity properties = openFromCard(card, "Properties");
        ((EditText) properties.findViewById(R.id.landscape_name)).setText("Harbour");
        next(properties, "Done");
        // the card gets the editor's result and closes as edited, the organizer lists the new name
        shadowOf(card).receiveResult(properties.getIntent(), shadowOf(properties).getResultCode(), shadowOf(properties).getResultIntent());
        LandscapeOrganizerActivityTest.waitFor(card::isFinishing);
        shadowOf(organizer).receiveResult(request, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
        View window = organizer.getWindow().getDecorView();
        LandscapeOrganizerActivityTest.waitFor(() -> LandscapeOrganizerActivityTest.findText(window, "Harbour walk") == null);
        ImageView cover = openCardOf(organizer, "Harbour").findViewById(R.id.blurred_card);
        LandscapeOrganizerActivityTest.waitFor(() -> cover.getDrawable() != null);
    }

    @Test
    public void cardsEditorActionsOpenTheirOwnSteps() throws Exception {
        LandscapeOrganizerActivityTest.writeUserLandscape(RuntimeEnvironment.getApplication(), "Garden");
        Activity card = openCardOf("Garden");
        String[][] steps = {{"Properties", "Properties"}, {"Erase the sky", "Sky - New landscape"}, {"Horizon Level", "Horizon Level"}, {"Pan and Crop", "Pan and Crop"}};
        for (String[] step : steps) {
            AppCompatActivity editor = openFromCard(card, step[0]);
            assertEquals(step[1], editor.getSupportActionBar().getTitle().toString());
            // Back from the step it opened on leaves the editor
            LandscapeOrganizerActivityTest.pressBack(editor);
            assertTrue(step[0], editor.isFinishing());
        }
    }

    @Test
    public void cropDraggedAndSavedFramesTheLandscapeOnTheMainScreen() throws Exception {
        MainFragment fragment = MainScreen.start(new Intent(Intent.ACTION_MAIN));
        MainScreen.ready(fragment);
        AppBase app = fragment.getRootController();
        for (int dx : new int[]{-60, 60}) {
            fragment.getLandscapeController().open(null, null);
            Activity organizer = (Activity) LandscapeOrganizerActivityTest.openFromMainScreen(MainScreen.activity.get(), "Create landscape from your photo", "Create landscape from your photo").getContext();
            Activity editor = openEditorFromOrganizer(organizer, 960);
            next(editor, "Next");
            next(editor, "Next");
            next(editor, "Next");
            next(editor, "Next");
            // the picture dragged sideways on the Pan and Crop step
            View crop = ((ViewGroup) editor.findViewById(R.id.crop_view_container)).getChildAt(0);
            long t = SystemClock.uptimeMillis();
            float x = crop.getWidth() / 2f, y = crop.getHeight() / 2f;
            crop.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            crop.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx, y, 0));
            crop.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + dx, y, 0));
            File saved = save(editor, organizer);
            LandscapeManifest manifest = new LandscapeManifest();
            try (ZipFile zip = new ZipFile(saved)) {
                manifest.deserialize(new String(zip.getInputStream(zip.getEntry("landscape.ywlj")).readAllBytes()));
            }
            // dragged left, the picture's right part is chosen (and the other way round)
            float pivot = manifest.getOrientationInfo(LandscapeManifest.ORIENTATION_PORTRAIT).pivot.x;
            assertTrue(pivot + "", dx < 0 ? pivot > 480 : pivot < 480);
            // the main screen shows the chosen part in the middle: the picture is moved the other way
            LandscapeOrganizerActivityTest.returnToMainScreen(MainScreen.activity.get(), organizer);
            String id = "file://" + saved.getAbsolutePath();
            Callable<LandscapeTransform> shown = () -> app.getGlHost().screen.getLandscape().getInfo() != null
                    && id.equals(app.getGlHost().screen.getLandscape().getInfo().getId()) ? app.getGlHost().screen.getLandscape().getView().getTransform() : null;
            for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end && MainScreen.call(shown) == null; ) MainScreen.idle();
            float pan = MainScreen.call(() -> shown.call().getPan().x);
            assertTrue(pan + "", dx < 0 ? pan < 0 : pan > 0);
        }
    }

    @Test
    public void fileThatIsNoPictureShowsTheErrorAndBackLeavesTheEditor() throws Exception {
        Activity organizer = (Activity) LandscapeOrganizerActivityTest.openOrganizerAt("Village").getContext();
        File text = new File(organizer.getCacheDir(), "readme.jpg");
        Files.writeString(text.toPath(), "This is no picture.");
        Activity editor = pickFromGallery(organizer, text);
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        LandscapeOrganizerActivityTest.pressBack(editor);
        assertTrue(editor.isFinishing());
        Intent request = shadowOf(organizer).getNextStartedActivityForResult().intent;
        shadowOf(organizer).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertFalse(organizer.isFinishing());
        // a photo picked then opens in the editor
        ImageView photo = openEditorFromOrganizer(organizer, 320).findViewById(R.id.image);
        assertNotNull(photo.getDrawable());
    }

    @Test
    public void skyPaintedByHandIsSavedAsTheNewLandscapesMask() throws Exception {
        Activity organizer = (Activity) LandscapeOrganizerActivityTest.openOrganizerAt("Village").getContext();
        Activity editor = openEditorFromOrganizer(organizer, 320);
        next(editor, "Next");
        // the first step shows both ways to get the sky
        for (String way : new String[]{"Automatically", "Manually"}) {
            View choice = (View) LandscapeOrganizerActivityTest.findText(editor.getWindow().getDecorView(), way).getParent();
            assertTrue(way + " shown", choice.getGlobalVisibleRect(new Rect()));
        }
        // and the picture of a photo before the sky is cut out: the placeholder (drawn by itself, as
        // the empty video TextureView over it blanks a software drawing of the whole window)
        View before = editor.findViewById(R.id.image_before);
        assertTrue(before.getGlobalVisibleRect(new Rect()));
        Bitmap shot = Bitmap.createBitmap(before.getWidth(), before.getHeight(), Bitmap.Config.ARGB_8888);
        before.draw(new Canvas(shot));
        assertEquals(Color.rgb(143, 169, 191), shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2));
        ((View) LandscapeOrganizerActivityTest.findText(editor.getWindow().getDecorView(), "Manually").getParent()).performClick();
        next(editor, "Next");
        // a stroke across the top of the photo in the sky eraser
        View overlay = editor.findViewById(R.id.mask);
        long t = SystemClock.uptimeMillis();
        float y = overlay.getHeight() / 2f - overlay.getWidth() * 240f / 320f / 2f + 10;
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, overlay.getWidth() - 20, y, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, overlay.getWidth() - 20, y, 0));
        next(editor, "Next");
        Bitmap mask = saveAndReadMask(editor, organizer);
        assertEquals(255, Color.alpha(mask.getPixel(300, 10)));
        assertEquals(0, Color.alpha(mask.getPixel(160, 220)));
    }

    /** A new landscape saved under a name that another landscape's file has gets a name of its own. */
    @Test
    public void landscapeSavedUnderATakenNameLeavesTheOtherLandscape() throws Exception {
        PhotoLandscapeHelper helper = new PhotoLandscapeHelper(RuntimeEnvironment.getApplication());
        File other = helper.landscapeFile("p1.yla", 1);
        other.getParentFile().mkdirs();
        Files.writeString(other.toPath(), "another landscape");
        LandscapeInfo info = new LandscapeInfo("#temp");
        LandscapeManifest manifest = new LandscapeManifest();
        manifest.setName("p1");
        info.setManifest(manifest);
        PhotoData photo = new PhotoData(info, Uri.parse("file:///camera/photo.jpg"));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        writePhoto(jpeg, 320);
        photo.setPreviewBytes(jpeg.toByteArray());
        photo.maskBitmap = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
        String saved = new FileStorageSaver(photo, "p1").save();
        assertEquals("another landscape", Files.readString(other.toPath()));
        assertEquals(helper.landscapeFile("p1_2.yla", 1).getAbsolutePath(), saved);
    }

    /** The editor turned (made again) while its photo loads: the photo reaches the new editor's step. */
    @Test
    public void photoLoadingWhileTheEditorTurnsReachesTheNewEditor() throws Exception {
        HostTestSupport.waitForHost();
        Uri uri = Uri.parse("content://photos.test/turned.jpg");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        writePhoto(jpeg, 320);
        CountDownLatch turned = new CountDownLatch(1);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            // the load's own thread reads the photo only once the editor is made again
            try {
                if (Looper.myLooper() != Looper.getMainLooper()) turned.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return new ByteArrayInputStream(jpeg.toByteArray());
        });
        ActivityController<ValdeRoActivity> controller = Robolectric.buildActivity(ValdeRoActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
        controller.recreate();
        turned.countDown();
        Activity editor = controller.get();
        run(editor, 2000);
        assertNotNull(((ImageView) editor.findViewById(R.id.image)).getDrawable());
    }
}
