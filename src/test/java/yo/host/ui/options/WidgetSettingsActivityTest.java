package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.HostApplication;
import app.core.HostController;
import yo.app.R;
import yo.app.start.HostTestSupport;
import yo.widget.small.MiniWidgetProvider;

/**
 * Add a widget from the app (job 30): the widgets settings screen's create button offers the widget
 * types, the chosen one is asked of the launcher to pin, and the launcher's success callback shows
 * a toast.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApplication.class)
public class WidgetSettingsActivityTest {
    @BeforeClass
    public static void startServers() {
        weatherserver.WeatherServer.start();
    }

    @AfterClass
    public static void stopServers() {
        weatherserver.WeatherServer.stop();
    }

    @After
    public void resetHost() throws Exception {
        HostTestSupport.resetHost();
    }

    @Test
    public void theChosenWidgetIsPinnedAndItsSuccessTold() throws Exception {
        HostTestSupport.waitForHost();
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(AppWidgetManager.getInstance(context)).setRequestPinAppWidgetSupported(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_BACKGROUND_LOCATION");
        Activity activity = Robolectric.buildActivity(WidgetSettingsActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.create_widget_button).performClick());
        // "Medium": the mini widget. Android 14 wants an export flag on the pin's receiver; asked
        // to, Robolectric checks it (here only around the pin: it also checks receivers of system
        // broadcasts, which Android lets go without one).
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, MiniWidgetProvider.class)).length);
        assertEquals("The widget has been added to Home Screen", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The screen is left (Home) while the app is still loading: it stops, and shows its content on
     * return.
     */
    @Test
    public void leftWhileLoadingItStopsAndShowsItsContentOnReturn() throws Exception {
        ActivityController<WidgetSettingsActivity> screen = Robolectric.buildActivity(WidgetSettingsActivity.class).create().start().resume();
        assertFalse("host still loading", HostController.getInstance().isLoaded());
        screen.pause().stop();
        HostTestSupport.waitForHost();
        screen.restart().start().resume();
        assertNotNull(screen.get().findViewById(R.id.create_widget_button));
    }
}
