/*
 * Checks the forecast widget's time row through Robolectric's app widget shadow. The test creates
 * a widget and waits until its day temperature shows a digit. It then taps the last time cell and
 * reads the time carried by the broadcast the tap sends. The first tap must carry 23:59 of some
 * date and leave the row on today. A second tap must carry the same time.
 */
package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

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

import java.time.Duration;
import java.util.List;

import yo.app.R;
import yo.app.start.HostTestSupport;
import yo.widget.forecast.ForecastWidgetProvider;

/**
 * The forecast widget's time row: a tap on today's last cell ("24:00") shows the end of that same
 * day, and a further tap on it stays there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = app.HostApplication.class)
public class ForecastLastHourTapTest {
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

    /**
     * Instance fields, so each test gets the application and its widget manager shadow; getViewFor
     * renders a widget's current views.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    /**
     * The views are looked up on every call because a widget update can replace them.
     */
    private ViewGroup times(int widgetId) {
        return widgets.getViewFor(widgetId).findViewById(R.id.time_row);
    }

    private String time(int widgetId, int cell) {
        return ((TextView) times(widgetId).getChildAt(cell).findViewById(R.id.time)).getText().toString();
    }

    /** Taps the last time cell; returns the time its broadcast carries, once the widget has it. */
    private String tapLastCell(int widgetId) {
        ViewGroup times = times(widgetId);
        // performClick returns true only if the cell has a click handler, so a cell without one
        // fails here.
        assertTrue(times.getChildAt(times.getChildCount() - 1).findViewById(R.id.cell).performClick());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        shadowOf(Looper.getMainLooper()).idle();
        // The last broadcast in the list is the one this tap sent; idling first lets the widget
        // handle it before the caller reads the row.
        return sent.get(sent.size() - 1).getStringExtra("time");
    }

    @Test
    public void lastHourTapShowsTheEndOfThatDay() throws Exception {
        HostTestSupport.waitForHost();
        int forecast = widgets.createWidget(ForecastWidgetProvider.class, R.layout.forecast_widget_layout);
        long end = System.currentTimeMillis() + 30_000;
        // Waits up to 30 s for any digit in the day temperature, the sign that forecast data has
        // reached the widget.
        while (System.currentTimeMillis() < end && !((TextView) widgets.getViewFor(forecast)
                .findViewById(R.id.day_temperature)).getText().toString().matches(".*\\d.*")) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        int last = times(forecast).getChildCount() - 1;
        assertEquals("24:00", time(forecast, last));
        String first = tapLastCell(forecast);
        // Expects a date in yyyy-MM-dd form followed by T23:59, with anything after that, such as
        // seconds.
        assertTrue(first, first.matches("\\d{4}-\\d\\d-\\d\\dT23:59.*"));
        // Still today: the row keeps the current cell's dot, and the last cell reads "24:00".
        boolean today = false;
        for (int i = 0; i < times(forecast).getChildCount(); i++) {
            // Today's row marks the current cell with "●"; the |= keeps the flag true once any
            // cell matches.
            today |= time(forecast, i).equals("●");
        }
        assertTrue("today's row", today);
        assertEquals("24:00", time(forecast, times(forecast).getChildCount() - 1));
        // A second tap on the same last cell must send exactly the same time as the first.
        assertEquals(first, tapLastCell(forecast));
    }
}
