/*
 * Fills a notification layout with one cell per forecast day, as many as fit the width set
 * beforehand, then passes the same root to the hourly time bar. Callers set width, padding and the
 * selected day before buildViews, which reads them together with the location's weather and
 * forecast caches. Today's cell shows the current weather; each later day shows the forecast
 * interval at mid-afternoon local solar time. The selected day both highlights its cell and is
 * passed to that day's click intent.
 */
package app.notification;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import app.data2.FloatEntity;
import app.datetime.TimeUtils;
import app.i18n.DayMonthNames;
import app.i18n.Localization;
import app.location.LocationController;
import app.location.LocationInfo;
import app.widget.forecast.ItemIntentFactory;
import app.widget.forecast.TimeIntentFactory;
import app.widget.icons.WidgetIconHelper;
import data.UnitFormatter;
import rs.lib.mp.time.Moment;
import weather.CurrentWeather;
import weather.ForecastInterval;

import yo.app.R;
import yo.lib.gl.ui.weather.WeatherIconPicker;

/**
 * Builds the expanded view of the ongoing notification: a row of day cells (today first) and,
 * under it, the hourly time bar of the selected day (ForecastTimeBarView). Layouts come from
 * ForecastSettings: marginStart is the outer layout, marginTop the first day cell, iconSize the
 * other day cells, iconPadding the time cell.
 */
public class ForecastRenderer {
    /**
     * Base colour of the strip (RGB).
     */
    public static final int BASE_COLOR = 0x02192E;

    private final Context context;
    private final LocationController location;
    private final Moment moment;
    private final ForecastSettings settings;
    private final TimeIntentFactory dayIntents;
    private final ForecastTimeBarView timeBar;
    private final WeatherIconPicker iconPicker = new WeatherIconPicker();
    private boolean live;
    /**
     * Available width in px; 0 or less means unknown, and then every forecast day gets a cell.
     */
    private int width;
    /**
     * Side padding in dp, taken off both sides of the width before cells are counted.
     */
    private int padding;
    /**
     * Index of the selected day, 0 for today; that cell gets selectedColor and its intent is told
     * it is selected.
     */
    private int dayOffset;

    public ForecastRenderer(Context context, LocationController location, Moment moment, ForecastSettings settings, TimeIntentFactory dayIntents, ItemIntentFactory timeIntents) {
        this.context = context;
        this.location = location;
        this.moment = moment;
        this.settings = settings;
        this.dayIntents = dayIntents;
        this.timeBar = new ForecastTimeBarView(context, moment, location, settings, timeIntents);
    }

    public void setLive(boolean value) {
        this.live = value;
        timeBar.setShowOffer(value);
    }

    public void setWidth(int px) {
        this.width = px;
    }

    public void setPadding(int dp) {
        this.padding = dp;
    }

    public void setDayOffset(int value) {
        this.dayOffset = value;
    }

    public int getDayOffset() {
        return dayOffset;
    }

    /**
     * Day cells that fit the width (at least today), each opening its day.
     */
    public RemoteViews buildViews() {
        RemoteViews root = new RemoteViews(context.getPackageName(), settings.marginStart);
        if (settings.backgroundColor != null) {
            // Settings colours are RGB, so full alpha is OR-ed in: 0x02192E becomes the opaque
            // 0xFF02192E.
            root.setInt(R.id.notification_container, "setBackgroundColor", 0xFF000000 | settings.backgroundColor);
        }
        // Clears whatever the layout itself puts in the row, so only the cells added below show.
        root.removeAllViews(R.id.days_row);
        LocationInfo info = location.getCurrentInfo();
        // At least one cell, even when the forecast cache holds no days.
        int dayCount = Math.max(1, location.updater.forecastCache.getDayCount());
        // settings.padding serves as the cell width in px; the floor of 1 keeps the division below
        // from dividing by zero.
        int cellWidth = Math.max(1, settings.padding);
        int paddingPx = Math.round(padding * context.getResources().getDisplayMetrics().density);
        // Example: width 1080 px and padding 16 dp at density 2.75 give 44 px a side, so (1080 -
        // 88) / 150 = 6 cells of width 150. Even a narrow width keeps one cell.
        int fit = width > 0 ? Math.max(1, (width - 2 * paddingPx) / cellWidth) : dayCount;
        int count = Math.min(dayCount, fit);
        long dayStart = TimeUtils.startOfDay(moment.getCurrentLocalTime());
        for (int i = 0; i < count; i++) {
            int layout = i == 0 ? settings.marginTop : settings.iconSize;
            RemoteViews cell = new RemoteViews(context.getPackageName(), layout);
            // mid-afternoon stands for the day
            long dayNoon = dayStart + 54000000L + i * TimeUtils.DAY_MS;
            // 54000000 ms is 15 h, so for i = 2 dayNoon is 15:00 local time two days after today.
            bindDay(cell, i, dayNoon, info);
            if (dayIntents != null) {
                // The second argument tells the intent whether this cell is the selected day.
                cell.setOnClickPendingIntent(R.id.day_container, dayIntents.create(i, i == dayOffset, info, dayNoon));
            }
            root.addView(R.id.days_row, cell);
        }
        timeBar.update(root);
        return root;
    }

    private void bindDay(RemoteViews cell, int index, long dayNoon, LocationInfo info) {
        String name = index == 0 ? Localization.translate("Today")
                : DayMonthNames.formatDate(dayNoon, Localization.toLanguageCode(Localization.getLanguage()));
        cell.setTextViewText(R.id.day_name, name);
        if (settings.textColor != null) {
            cell.setTextColor(R.id.day_name, 0xFF000000 | settings.textColor);
            cell.setTextColor(R.id.day_temperature, 0xFF000000 | settings.textColor);
        }
        boolean selected = index == dayOffset;
        // Unselected cells get 0, a fully transparent background.
        cell.setInt(R.id.day_container, "setBackgroundColor", selected ? settings.selectedColor : 0);
        CurrentWeather weather = null;
        FloatEntity temperature = null;
        if (index == 0) {
            weather = location.updater.weatherCache.getWeatherSource();
            temperature = weather.temperature;
        } else {
            // Longitude / 15 is the solar offset in hours, so this is 15:00 local solar time
            // expressed in GMT: at longitude 30 it is 13:00 GMT, at -75 it is 20:00 GMT.
            long gmt = TimeUtils.startOfDayGmt(dayNoon) + (long) ((15.0f - (float) (info.getGeoInfo().getLongitude() / 15.0)) * 3.6E06f);
            ForecastInterval interval = location.updater.forecastCache.getIntervalAt(gmt);
            if (interval != null) {
                weather = interval.getWeather();
                temperature = weather.temperature;
            }
        }
        // Missing, weatherless or expired weather shows "?" and hides the icon.
        boolean has = weather != null && weather.hasWeather && !weather.isExpired();
        String text = "?";
        if (has && temperature != null && !Float.isNaN(temperature.getValue())) {
            text = UnitFormatter.formatValue("temperature", temperature.getValue(), false);
            if (!UnitFormatter.getInstance().isPlusPrefix()) {
                text = text + "°";
            }
        }
        cell.setTextViewText(R.id.day_temperature, text);
        // INVISIBLE rather than GONE keeps the icon's space in the cell.
        cell.setViewVisibility(R.id.day_weather_icon, has ? View.VISIBLE : View.INVISIBLE);
        if (has) {
            int level = iconPicker.pickForDayTime(weather, false);
            // The value passed is the default icon plus the level picked for this weather.
            WidgetIconHelper.INSTANCE.applyIconSet(cell, R.id.day_weather_icon, settings.label, WidgetIconHelper.INSTANCE.getDefaultIcon() + level);
        }
    }
}
