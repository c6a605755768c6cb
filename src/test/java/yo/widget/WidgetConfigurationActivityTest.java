/*
 * Drives the widget configuration screens as a launcher does. Each test binds an id to a provider
 * in the app widget shadow, then builds the configuration activity with ACTION_APPWIDGET_CONFIGURE
 * and that id. The first test loads the home's current weather beforehand. It then checks the
 * preview temperature, the icon tile colours, the create result, the stored widget record and the
 * placed widget's temperature. The second checks that a bold font chosen on a mini widget, and the
 * controls switch on a forecast widget, reach the placed views. The third picks Tokyo through the
 * location picker and compares the preview with Tokyo's temperature. The waits poll with looper
 * idles and short sleeps.
 */
package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import app.core.HostController;
import core.AppContext;
import app.backstack.SetAsHomeTest;
import yo.host.ui.landscape.LandscapeOrganizerActivityTest;
import yo.location.ui.mp.search.LocationPickerActivity;
import yo.location.ui.mp.search.LocationPickerActivityTest;
import app.widget.WidgetInfo;
import weather.WeatherLoadTask;
import yo.app.R;
import yo.app.start.HostTestSupport;
import yo.widget.forecast.ForecastWidgetConfigurationActivity;
import yo.widget.forecast.ForecastWidgetProvider;
import yo.widget.small.MiniWidgetConfigurationActivity;
import yo.widget.small.MiniWidgetProvider;

/**
 * The launcher binds a new widget id and opens the widget's configuration screen with it: the screen
 * previews the widget with the home location's weather, and its create button places the widget.
 * The placing test comes first: WorkManager, which brings the placed widget its weather, is made
 * once per JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = app.HostApplication.class)
public class WidgetConfigurationActivityTest {
    @BeforeClass
    public static void startServers() throws Exception {
        // The previews and the placed widgets load weather from this server.
        weatherserver.WeatherServer.start();
    }

    @AfterClass
    public static void stopServers() {
        weatherserver.WeatherServer.stop();
    }

    @After
    public void resetHost() throws Exception {
        // Without this reset, the widget records and locations stored by one test would remain for
        // the next.
        HostTestSupport.resetHost();
    }

    @Test
    public void configurationPreviewsTheHomeWeatherAndCreatePlacesTheWidget() throws Exception {
        HostController host = HostTestSupport.waitForHost();
        // The app has the home's current weather, as after the user has opened it once.
        WeatherLoadTask load = new WeatherLoadTask(host.getModel().getLocationManager().createRequest("#home", "current"));
        load.start();
        long end = System.currentTimeMillis() + 30_000;
        // Polls for up to 30 s; success is asserted after the loop, so a timeout fails on the next
        // line.
        while (System.currentTimeMillis() < end && !load.isFinished()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(load.isSuccess());
        Context context = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // The id must be bound to the mini provider before the screen starts, since the screen
        // reads it from the intent extra.
        int id = 7;
        widgets.bindAppWidgetId(id, new ComponentName(context, MiniWidgetProvider.class));
        // The widget has background location access, so create does not stop to ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_BACKGROUND_LOCATION");
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(context, MiniWidgetConfigurationActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Activity activity = Robolectric.buildActivity(MiniWidgetConfigurationActivity.class, intent).setup().get();

        ViewGroup holder = activity.findViewById(R.id.preview_holder);
        // Matches texts such as "-3°" or "21°C": an optional minus, digits, the degree sign, then
        // anything.
        String degrees = "-?\\d+°.*";
        end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end && !previewTemperature(holder).matches(degrees)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // The preview holder must hold exactly one view, the previewed widget.
        assertEquals(1, holder.getChildCount());
        assertTrue(previewTemperature(holder), previewTemperature(holder).matches(degrees));

        // The "Weather icons" tiles show their sets' icons, each on its tile and each in its own colour.
        ViewGroup tiles = activity.findViewById(R.id.icon_colors_items);
        Set<Integer> iconColors = new HashSet<>();
        for (int i = 0; i < tiles.getChildCount(); i++) {
            View content = tiles.getChildAt(i).findViewById(R.id.content_container);
            View icon = content.findViewById(R.id.icon);
            // Draws the tile into an ARGB bitmap, which gives real pixels under native graphics.
            // The content view must already have a nonzero size, or createBitmap throws.
            Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
            content.draw(new Canvas(bitmap));
            // Samples the middle of the icon, taking its left and top within its parent as bitmap
            // coordinates.
            int iconColor = bitmap.getPixel(icon.getLeft() + icon.getWidth() / 2, icon.getTop() + icon.getHeight() / 2);
            // The pixel at (1, 1) stands for the tile's background, and the icon's middle must
            // differ from it.
            assertNotEquals(bitmap.getPixel(1, 1), iconColor);
            iconColors.add(iconColor);
        }
        // Exactly three distinct icon colours: two tiles sharing a colour would make the set
        // smaller.
        assertEquals(3, iconColors.size());

        assertTrue(activity.findViewById(R.id.create_widget_button).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // getIntExtra falls back to 0 when the extra is absent, which cannot equal the bound id 7.
        assertEquals(id, shadow.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // Create must have stored a widget record tied to "#home" and set up a scene controller
        // for the id.
        WidgetInfo record = host.getModel().getLocationsList().getWidgetById(id);
        assertNotNull(record);
        assertEquals("#home", record.locationId);
        assertNotNull(host.getSceneManager().getController(id));
        // The placed widget shows the temperature once its weather has loaded.
        end = System.currentTimeMillis() + 30_000;
        // placedTemperature gives "" until the widget's view exists, so this loop needs no null
        // check.
        while (System.currentTimeMillis() < end && !placedTemperature(widgets, id).matches(degrees)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(placedTemperature(widgets, id), placedTemperature(widgets, id).matches(degrees));
    }

    /** Bold chosen on a new mini widget's screen and controls on a new forecast widget's reach the placed widgets. */
    @Test
    public void fontAndControlsChosenOnTheScreenReachThePlacedWidgets() throws Exception {
        HostTestSupport.waitForHost();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_BACKGROUND_LOCATION");
        // The placed widgets draw through the app's context, which is the JVM's first Application's.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(AppContext.getInstance().getContext()));
        // Each of the two screens gets its own id and provider; the mini screen is expected to
        // show the font section.
        Activity mini = configure(widgets, 11, MiniWidgetProvider.class, MiniWidgetConfigurationActivity.class);
        assertEquals(View.VISIBLE, mini.findViewById(R.id.font_section).getVisibility());
        assertTrue(mini.findViewById(R.id.bold_font).performClick());
        assertTrue(mini.findViewById(R.id.create_widget_button).performClick());
        Activity forecast = configure(widgets, 12, ForecastWidgetProvider.class, ForecastWidgetConfigurationActivity.class);
        // The forecast screen hides the font section and shows the controls switch instead.
        assertEquals(View.GONE, forecast.findViewById(R.id.font_section).getVisibility());
        assertEquals(View.VISIBLE, forecast.findViewById(R.id.show_controls_switch).getVisibility());
        assertTrue(forecast.findViewById(R.id.show_controls_switch).performClick());
        assertTrue(forecast.findViewById(R.id.create_widget_button).performClick());
        // Both widgets are placed after their create buttons, so their views can appear only some
        // time later.
        LandscapeOrganizerActivityTest.waitFor(() -> widgets.getViewFor(11) != null && widgets.getViewFor(12) != null);
        assertTrue(((TextView) widgets.getViewFor(11).findViewById(R.id.temperature)).getTypeface().isBold());
        // The refresh button appearing in the forecast widget's view is the sign that the controls
        // reached it.
        assertNotNull(widgets.getViewFor(12).findViewById(R.id.btn_refresh));
    }

    /**
     * Binds the id to the provider, then builds the screen through setup, so it comes back created
     * and resumed.
     */
    private static Activity configure(ShadowAppWidgetManager widgets, int id, Class<?> provider, Class<? extends Activity> screen) {
        Context context = RuntimeEnvironment.getApplication();
        widgets.bindAppWidgetId(id, new ComponentName(context, provider));
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(context, screen).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Tokyo picked in the configuration of a new widget: its preview shows Tokyo's own temperature. */
    @Test
    public void previewShowsThePickedPlacesTemperature() throws Exception {
        HostTestSupport.waitForHost();
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(8, new ComponentName(context, MiniWidgetProvider.class));
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(context, MiniWidgetConfigurationActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 8);
        ActivityController<MiniWidgetConfigurationActivity> screen = Robolectric.buildActivity(MiniWidgetConfigurationActivity.class, intent).setup();
        ViewGroup holder = screen.get().findViewById(R.id.preview_holder);
        // Tapping the location name starts the location picker for a result, which is then taken
        // from the shadow.
        screen.get().findViewById(R.id.location_property).findViewById(R.id.location_name).performClick();
        Intent request = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        // The screen is paused and stopped, as it would be while the picker covers it.
        screen.pause().stop();
        LocationPickerActivity picker = Robolectric.buildActivity(LocationPickerActivity.class, request).setup().get();
        ((EditText) picker.findViewById(R.id.editor)).setText("Tokyo");
        // Clicks the search result row for Tokyo once the picker lists it.
        LocationPickerActivityTest.waitForRow(picker, "Tokyo, Tokyo, Japan").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Restarts the screen, hands the picker's result back through returnToMainScreen, then
        // resumes it, as on a real return.
        screen.restart();
        LandscapeOrganizerActivityTest.returnToMainScreen(screen.get(), picker);
        screen.resume();
        // The non-empty check keeps an empty Tokyo temperature from matching an empty preview.
        LandscapeOrganizerActivityTest.waitFor(() -> !SetAsHomeTest.tokyoTemperature().isEmpty() && SetAsHomeTest.tokyoTemperature().equals(previewTemperature(holder)));
        assertEquals(SetAsHomeTest.tokyoTemperature(), previewTemperature(holder));
    }

    private static String placedTemperature(ShadowAppWidgetManager widgets, int id) {
        // getViewFor is null until the widget has been drawn; the method returns "" so the regex
        // checks never see null.
        TextView text = widgets.getViewFor(id) == null ? null : widgets.getViewFor(id).findViewById(R.id.temperature);
        return text == null ? "" : text.getText().toString();
    }

    private static String previewTemperature(ViewGroup holder) {
        // The preview is the holder's first child; while the holder is empty, the method returns
        // "".
        TextView text = holder.getChildCount() == 0 ? null : holder.getChildAt(0).findViewById(R.id.temperature);
        return text == null ? "" : text.getText().toString();
    }
}
