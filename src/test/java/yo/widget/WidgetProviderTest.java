package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.work.WorkManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import app.core.HostController;
import app.moment.MomentModel;
import yo.app.R;
import yo.app.start.HostTestSupport;
import yo.host.work.WeatherDownloadWorker;
import yo.widget.clock.ClockWidgetProvider;
import yo.widget.forecast.ForecastWidgetProvider;
import yo.widget.inspector.InspectorWidgetProvider;
import yo.widget.small.MiniWidgetProvider;
import yo.widget.small.NanoWidgetProvider;

/**
 * Widgets placed on the home screen: the system binds each id and calls its provider's update; the
 * provider waits for the host and makes the widget's controller, which loads the home location's
 * weather and pushes RemoteViews with it once it has loaded. The widgets share one host (one test),
 * as on a phone: the weather singletons outlive a test's Application.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = app.HostApplication.class)
public class WidgetProviderTest {
    @BeforeClass
    public static void startServers() throws Exception {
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

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    /** Places a widget of the provider. */
    private int place(Class<? extends AppWidgetProvider> provider, int layout) {
        int id = widgets.createWidget(provider, layout);
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    private String text(int widgetId, int textId) {
        View view = widgets.getViewFor(widgetId);
        TextView text = view == null ? null : view.findViewById(textId);
        return text == null ? "" : text.getText().toString();
    }

    @Test
    public void widgetsShowTheHomeWeatherAndGoOnRemove() throws Exception {
        HostTestSupport.waitForHost();
        // A calendar app is installed: the clock's date opens it.
        ComponentName calendar = new ComponentName("com.google.android.calendar", "com.android.calendar.LaunchActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(calendar);
        int mini = place(MiniWidgetProvider.class, R.layout.mini_widget_layout);
        int nano = place(NanoWidgetProvider.class, R.layout.nano_widget_layout);
        int inspector = place(InspectorWidgetProvider.class, R.layout.inspector_widget_layout);
        int forecast = place(ForecastWidgetProvider.class, R.layout.forecast_widget_layout);
        int clock = place(ClockWidgetProvider.class, R.layout.clock_widget_layout);
        String degrees = "-?\\d+°.*";
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end && !(text(mini, R.id.temperature).matches(degrees)
                && text(nano, R.id.temperature).matches(degrees)
                && text(inspector, R.id.temperature).matches(degrees)
                && text(forecast, R.id.day_temperature).matches(".*\\d.*"))) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(text(mini, R.id.temperature), text(mini, R.id.temperature).matches(degrees));
        assertTrue(text(nano, R.id.temperature), text(nano, R.id.temperature).matches(degrees));
        assertTrue(text(inspector, R.id.temperature), text(inspector, R.id.temperature).matches(degrees));
        // The weather's age, counted in minutes: fresh weather (the stand-in's is under 10 minutes old).
        assertEquals("Just now", text(inspector, R.id.update_time));
        android.view.ViewGroup days = widgets.getViewFor(forecast).findViewById(R.id.days_row);
        assertTrue(days.getChildCount() > 1);
        // The forecast's time cells after the current one ("●") read their own hours of the home's
        // day: whole hours, rising to the day's end.
        android.view.ViewGroup times = widgets.getViewFor(forecast).findViewById(R.id.time_row);
        int lastHour = -1;
        for (int i = 0; i < times.getChildCount(); i++) {
            String time = ((TextView) times.getChildAt(i).findViewById(R.id.time)).getText().toString();
            if (time.isEmpty() || time.equals("●")) continue;
            assertTrue(time, time.matches("\\d{1,2}:00") && Integer.parseInt(time.split(":")[0]) > lastHour);
            lastHour = Integer.parseInt(time.split(":")[0]);
        }
        assertEquals(24, lastHour);
        assertTrue(text(clock, R.id.clock), text(clock, R.id.clock).matches(".*\\d+:\\d\\d.*"));
        assertTrue(widgets.getViewFor(clock).findViewById(R.id.date).performClick());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (started != null && !calendar.equals(started.getComponent())) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("calendar opened", started);
        // A tap on the mini widget opens the app at the widget's location.
        assertTrue(widgets.getViewFor(mini).findViewById(R.id.widget_background).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(yo.activity.MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("#home", started.getStringExtra("locationId"));

        // The home's widgets get their periodic weather downloads (job 55).
        String home = HostController.getInstance().getLocationManager().resolveHomeId();
        WorkManager work = WorkManager.getInstance(context);
        for (String request : new String[]{"current", "forecast"}) {
            String name = WeatherDownloadWorker.Companion.getUniqueWorkName(home, request);
            assertEquals(name, 1, work.getWorkInfosForUniqueWork(name).get().size());
        }

        // The weather icon is the drawable of the widget's icon set for its weather: the mini's
        // default "shape" set, the inspector's set switched to "colorBright".
        HostController host = HostController.getInstance();
        host.getSceneManager().getController(inspector).getWeatherSettings().setIconSet("colorBright");
        host.getSceneManager().getController(inspector).updateIfIdle();
        shadowOf(Looper.getMainLooper()).idle();
        int[] ids = {mini, inspector};
        String[] names = {"weather_icons_large_%02d", "weather_icons_color_bright_large_%02d"};
        for (int i = 0; i < ids.length; i++) {
            WidgetController controller = host.getSceneManager().getController(ids[i]);
            MomentModel moment = controller.getWidgetHolder().getModelTask();
            int index = controller.pickDayTimeIndex(moment.weather, moment.isNight());
            String name = String.format(names[i], index);
            int expected = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
            ImageView icon = widgets.getViewFor(ids[i]).findViewById(R.id.weather_icon);
            assertTrue(name, expected != 0);
            assertEquals(expected, (int) ReflectionHelpers.getField(icon, "mResource"));
            assertNotNull(icon.getDrawable());
        }

        // The remove action, sent to the widget's provider, drops its controller and stored record.
        widgets.getAppWidgetProviderFor(mini).onReceive(context,
                new Intent("yo.widget.ACTION_REMOVE_WIDGET").putExtra("appWidgetId", mini));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(host.getSceneManager().getController(mini));
        assertNull(host.getModel().getLocationsList().getWidgetById(mini));
        assertNotNull(host.getSceneManager().getController(nano));

        // The nano's temperature font fitted to its width is refitted when the device turns.
        host.getSceneManager().getController(nano).getWeatherSettings().textSizeMode = 1;
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 40);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 300);
        AppWidgetManager.getInstance(context).updateAppWidgetOptions(nano, options);
        shadowOf(Looper.getMainLooper()).idle();
        float portrait = widgets.getViewFor(nano).<TextView>findViewById(R.id.temperature).getTextSize();
        RuntimeEnvironment.setQualifiers("+land");
        host.onConfigurationChanged(context.getResources().getConfiguration());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(portrait, widgets.getViewFor(nano).<TextView>findViewById(R.id.temperature).getTextSize(), 0.1f);
    }

    /** The system deletes a batch of widgets whose first id never got a controller: the others still go. */
    @Test
    public void batchDeleteWithAnIdWithoutControllerRemovesTheOthers() throws Exception {
        HostController host = HostTestSupport.waitForHost();
        int mini = place(MiniWidgetProvider.class, R.layout.mini_widget_layout);
        assertNotNull(host.getSceneManager().getController(mini));
        widgets.getAppWidgetProviderFor(mini).onDeleted(context, new int[]{mini + 100, mini});
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(host.getSceneManager().getController(mini));
        assertNull(host.getModel().getLocationsList().getWidgetById(mini));
    }
}
