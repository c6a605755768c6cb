package app.backstack;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.HostApplication;
import app.core.HostController;
import app.guide.FlexibleAppUpdateGuide;
import app.remoteconfig.RemoteConfigController;
import app.settings2.GeneralOptions;
import base.RemoteConfigProvider;
import rs.lib.task2.Task2;

/** In-app update: a newer release in remote config is offered once, and the store's flexible flow starts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class AppUpdateFlowTest {
    private static final long RELEASE = 100_000;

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
    public void newerReleaseStartsTheFlexibleFlowOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MainFragment fragment = MainScreen.start(MainIntents.createMainIntent(context));
        RemoteConfigController config = HostController.getInstance().getSettingsStore();
        config.remoteConfig = new NewerRelease(config.remoteConfig);
        assertTrue(FlexibleAppUpdateGuide.needsUpdate());

        FakeAppUpdateManager store = new FakeAppUpdateManager(context);
        store.setUpdateAvailable((int) RELEASE);
        new AppUpdateController(fragment, new app.update.AppUpdateController(store))
                .startUpdateSession(AppUpdateType.FLEXIBLE, error -> fail("no update flow: " + error));
        for (int i = 0; i < 10; i++) {
            MainScreen.idle();
        }
        assertTrue(store.isConfirmationDialogVisible());

        GeneralOptions.AppUpdateOptions.setLastOfferVersionCode(RELEASE);
        assertFalse(FlexibleAppUpdateGuide.needsUpdate());
    }

    /** The served config with a newer release_version_code. */
    private static final class NewerRelease implements RemoteConfigProvider {
        private final RemoteConfigProvider real;

        NewerRelease(RemoteConfigProvider real) {
            this.real = real;
        }

        @Override
        public long getLong3(String key) {
            return "release_version_code".equals(key) ? RELEASE : real.getLong3(key);
        }

        @Override
        public boolean getBoolean3(String key) {
            return real.getBoolean3(key);
        }

        @Override
        public String getString3(String key) {
            return real.getString3(key);
        }

        @Override
        public void setDeveloperMode(boolean on) {
            real.setDeveloperMode(on);
        }

        @Override
        public Task2 createFetchTask(long cacheExpiration) {
            return real.createFetchTask(cacheExpiration);
        }

        @Override
        public Task2 createDefaultsTask(Context context, int xmlResourceId) {
            return real.createDefaultsTask(context, xmlResourceId);
        }

        @Override
        public void activate2() {
            real.activate2();
        }
    }
}
