package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import app.actionmode.LandscapeOrganizerViewModel;
import app.intent.ForecastIntents;
import yo.app.R;
import yo.app.start.HostTestSupport;
import yo.host.ui.landscape.card.LandscapeCardActivity;
import yo.valdero.activity.ValdeRoActivity;

/**
 * The organizer, opened for the home location as the main screen opens it, lists the native
 * landscapes; tapping one opens its card, and Open on the card returns the landscape to the caller.
 * A photo chosen from the gallery opens in the photo editor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = app.HostApplication.class)
public class LandscapeOrganizerActivityTest {
    @After
    public void resetHost() throws Exception {
        HostTestSupport.resetHost();
    }

    /** Starts the organizer for #home and waits until the landscape named [name] is shown. */
    public static View openOrganizerAt(String name) throws Exception {
        Intent intent = ForecastIntents.createLandscapeOrganizerIntent("#home").putExtra("openEnabled", true);
        return openAt(LandscapeOrganizerActivity.class, intent, name);
    }

    /** Starts the organizer activity [type] with [intent] and waits until the landscape named [name] is shown. */
    public static View openAt(Class<? extends Activity> type, Intent intent, String name) throws Exception {
        HostTestSupport.waitForHost();
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        View found = null;
        for (int i = 0; i < 200 && found == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            found = findText(activity.getWindow().getDecorView(), name);
        }
        assertNotNull(name + " shown", found);
        return (View) found.getParent();
    }

    static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the landscape [item] and starts the card the organizer asked for. */
    public static Activity openCard(View item) {
        Activity organizer = (Activity) item.getContext();
        item.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent card = shadowOf(organizer).peekNextStartedActivityForResult().intent;
        assertEquals(LandscapeCardActivity.class.getName(), card.getComponent().getClassName());
        // the card's manifest entry (READY): a theme without action bar, the card brings its toolbar
        ActivityInfo info = new ActivityInfo();
        info.name = LandscapeCardActivity.class.getName();
        info.packageName = organizer.getPackageName();
        info.theme = R.style.AppTheme_NoActionBar;
        shadowOf(organizer.getPackageManager()).addOrUpdateActivity(info);
        Activity cardActivity = Robolectric.buildActivity(LandscapeCardActivity.class, card).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return cardActivity;
    }

    /** Presses Open on the card of [item]; the organizer gets the card's result. */
    public static void chooseOnCard(View item) {
        Activity organizer = (Activity) item.getContext();
        Activity card = openCard(item);
        card.findViewById(R.id.button).performClick();
        Intent request = shadowOf(organizer).getNextStartedActivityForResult().intent;
        shadowOf(organizer).receiveResult(request, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void landscapeChosenOnItsCardIsReturned() throws Exception {
        View village = openOrganizerAt("Village");
        chooseOnCard(village);
        Activity organizer = (Activity) village.getContext();
        assertTrue(organizer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(organizer).getResultCode());
        assertEquals("com.yowindow.village", shadowOf(organizer).getResultIntent().getStringExtra("selectedLandscapeId"));
    }

    @Test
    public void photoChosenFromGalleryOpensInPhotoEditor() throws Exception {
        FragmentActivity organizer = (FragmentActivity) openOrganizerAt("Village").getContext();
        File photo = new File(organizer.getCacheDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(organizer.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        LandscapeOrganizerFragment fragment = (LandscapeOrganizerFragment) organizer.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
        ViewModelProviders.of(fragment).get(LandscapeOrganizerViewModel.class).onBrowseForPhoto();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(organizer).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        shadowOf(organizer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(Looper.getMainLooper()).idle();
        Intent editor = shadowOf(organizer).getNextStartedActivityForResult().intent;
        assertEquals(ValdeRoActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(Uri.fromFile(photo), editor.getData());
    }
}
