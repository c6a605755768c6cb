package app.backstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.HostApplication;
import app.guide.FlexibleAppUpdateGuide;
import app.settings2.GeneralOptions;
import app.settings2.PromoState;
import app.update.AppUpdateController;
import playstore.StoreAppUpdateManager;

/**
 * In-app update (job 9): a newer release served in remote config is offered on the main screen by
 * its guide, and the store's flexible flow runs to the "Restart" snackbar; the offered release is
 * recorded, so it is not offered again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class AppUpdateFlowTest {
    private static final long RELEASE = 100_000;

    @BeforeClass
    public static void servers() throws Exception {
        weatherserver.WeatherServer.start();
        File config = File.createTempFile("remote_config", ".json");
        config.deleteOnExit();
        Files.write(config.toPath(), ("{\"release_version_code\": " + RELEASE + "}").getBytes(StandardCharsets.UTF_8));
        System.setProperty(FirebaseRemoteConfig.SOURCE_PROPERTY, config.getPath());
    }

    @AfterClass
    public static void stopServers() {
        System.clearProperty(FirebaseRemoteConfig.SOURCE_PROPERTY);
        weatherserver.WeatherServer.stop();
    }

    @After
    public void stop() throws Exception {
        AppUpdateController.setUpdateManager(null);
        MainScreen.stop();
    }

    @Test
    public void newerServedReleaseRunsTheFlexibleUpdateToItsRestartSnackbar() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StoreAppUpdateManager store = new StoreAppUpdateManager(context);
        AppUpdateController.setUpdateManager(store);
        // A user whose home the onboarding found (London), past the tutorials, the ocean
        // landscape's offer and the temperature notification's reminder, who has tapped the
        // landscape button.
        MainScreen.onboard();
        GeneralOptions.setTutorialComplete(true);
        GeneralOptions.setTutorialSwipeDownComplete(true);
        GeneralOptions.setTutorialInspectorComplete(true);
        GeneralOptions.markLandscapeButtonTapped();
        PromoState.markFeatureSeen("com.yowindow.ocean-update");
        PromoState.setOfferLaunchCount("temperatureNotificationMissing", -1);
        GeneralOptions.setActivitySessionCount(2);
        MainFragment fragment = MainScreen.start(MainIntents.createMainIntent(context));
        assertTrue(FlexibleAppUpdateGuide.needsUpdate());
        MainScreen.ready(fragment);
        // The guide launches 5 seconds after the screen is up; the store asks to update.
        long end = System.currentTimeMillis() + 30_000;
        while (!store.isConfirmationDialogVisible() && System.currentTimeMillis() < end) MainScreen.idle();
        assertTrue("store's update dialog", store.isConfirmationDialogVisible());

        // The user accepts in the store's dialog; the answer comes back to the main screen, which
        // records the offered release; then the store downloads the update.
        store.userAcceptsUpdate();
        MainScreen.idle();
        assertEquals(RELEASE, GeneralOptions.AppUpdateOptions.getLastOfferVersionCode());
        store.downloadStarts();
        store.downloadCompletes();
        MainScreen.idle();
        ViewGroup bar = (ViewGroup) findText(fragment.requireActivity().getWindow().getDecorView(),
                "YoWindow update has just been downloaded.").getParent();
        TextView restart = (TextView) bar.getChildAt(1);
        assertEquals("RESTART", restart.getText().toString());
        assertTrue(restart.performClick());
        assertTrue("store installs", store.isInstallSplashScreenVisible());
    }

    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
