/*
 * Builds the small clock widget view from a MomentModel: a layout chosen by bold style and size,
 * background and text colors, time and date text, location name, temperature, weather icon and
 * click intents. Callers configure it through setters and public fields, then call
 * buildRemoteViews; setSettings has to come first, because setSize and the build both read the
 * stored CellStyle. Below SDK 17 time and date are written as fixed text, while newer levels hand
 * layout and date pattern to a ClockSmallViewConfigurator. The build returns null when the
 * location cannot be found.
 */
package app.clockwidget;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;

import app.alarms.DensityUtils;

import app.alarms.DeviceUtils;

import util.ResourceUtils;

import core.AppContext;

import app.config2.Log2;

import app.datetime.ClockFormatter;

import app.datetime.DateFormatUtils;

import app.datetime.DateFormatter;

import app.datetime.TimeUtils;

import app.forecast.CellStyle;

import app.forecast.ForecastCellBase;

import app.i18n.DayMonthNames;

import app.i18n.Localization;

import app.core.HostController;

import app.device2.Assertions;

import app.location.LocationController;

import app.location.LocationInfo;

import app.location.LocationInfoCollection;

import app.moment.MomentModel;

import rs.lib.mp.event.Signal;

import app.theme.WidgetColors;

import widget2.ClockView;

import app.widget.PendingIntentBuilder;

import clock.layout.ClockSmallViewConfigurator;

import rs.lib.mp.time.Moment;

import weather.CurrentWeather;

import weather.WeatherFormatter;

import yo.app.R;

import yo.lib.gl.ui.weather.WeatherIconPicker;

import yo.widget.WidgetController;

import java.util.Locale;

import app.widget.icons.WidgetIconHelper;

public class ClockSmallViewController {
    /**
     * When set, replaces the background color and alpha, including the tracked-location values.
     */
    public WidgetColors.ColorScheme colorScheme;
    /**
     * Any positive value replaces the default background drawable; 0 keeps it.
     */
    public int backgroundOverride = 0;
    private PendingIntentBuilder primaryBuilder;
    private PendingIntentBuilder secondaryBuilder;
    private final Moment moment;
    private final LocationController locationInfo;
    private CellStyle settings;
    private int width;
    private int height;
    private final MomentModel data;
    /**
     * Fixed at construction; true selects the plain-text time and date path.
     */
    private final boolean oldAndroid;
    private boolean isCalendarEnabledFlag;
    private Context context = AppContext.getInstance().getContext();
    /**
     * When true the content is drawn at alpha 51 and no click intents are attached.
     */
    private boolean compact;

    public ClockSmallViewController(MomentModel data) {
        new Signal<>();
        Log2.log("ClockSmallViewController", "init: scaleDpi=%f", context.getResources().getDisplayMetrics().scaledDensity);

        this.data = data;
        this.moment = data.moment;
        this.locationInfo = data.getLocation();
        // Read once here; buildRemoteViews branches on it for every build.
        this.oldAndroid = Build.VERSION.SDK_INT < 17;
        if (this.oldAndroid) {
            new UpdateTimer();
            new LegacyClockSupport();
        }

    }

    /**
     * Below SDK 18 a fixed pattern is used; newer levels ask DateFormat for the default locale's
     * best order of weekday, full month and day.
     */
    private String getDatePattern() {
        StringBuilder sb = new StringBuilder();
        if (Build.VERSION.SDK_INT < 18) {
            sb.append("EE dd MMM");
        } else {
            sb.append(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE MMMM dd"));
        }

        return sb.toString();
    }

    /**
     * Example: when settings.isNight is false and the touch width dimension is 48 dp, the limit is
     * 300 - 48 = 252 dp, so a width of 260 dp counts as big; heights under 72 dp or SDK levels
     * below 16 never do.
     */
    private boolean isBigSize(int height) {
        boolean result = false;
        if (Build.VERSION.SDK_INT < 16) {
            result = false;
        } else if (height < DensityUtils.dpToPx(this.context, 72)) {
            result = false;
        } else {
            int widthLimit = 300;
            if (!this.settings.isNight) {
                widthLimit -= ResourceUtils.getDimensionDp(this.context.getResources(), R.dimen.widget_config_button_touch_width);
            }

            if (DensityUtils.pxToDp(this.context, this.width) >= widthLimit) {
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * A new picker is created for each call; the result is an offset added to the default icon
     * base in buildRemoteViews.
     */
    private int getWeatherIcon(CurrentWeather weather, boolean isNight) {
        WeatherIconPicker picker = new WeatherIconPicker();
        return picker.pickForDayTime(weather, isNight);
    }

    public ForecastCellBase buildRemoteViews() {
        ClockView v = new ClockView();
        int layoutId;
        if (this.settings.hasPrecipitation) {
            layoutId = R.layout.clock_small_widget_layout_bold;
        } else {
            layoutId = R.layout.clock_small_widget_layout;
        }

        // Big sizes switch to the 58 layouts, still keeping the bold variant.
        boolean big = this.isBigSize(this.height);
        if (big) {
            layoutId = R.layout.clock_small_widget_layout_58;
            if (this.settings.hasPrecipitation) {
                layoutId = R.layout.clock_small_widget_layout_58_bold;
            }
        }

        v.setLayoutId(layoutId);

        int defaultBackground = R.drawable.small_widget_square_background;
        if (this.settings.highlighted) {
            defaultBackground = R.drawable.small_widget_background;
        }

        int background;
        background = defaultBackground;
        if (this.backgroundOverride > 0) {
            background = this.backgroundOverride;
        }

        v.backgroundResId = background;
        String locationId = this.locationInfo.getResolvedId();
        String trackedId = HostController.getInstance().getTracker().getLocationId();
        String homeId = HostController.getInstance().getModel().getLocationManager().getHomeId();
        // A location counts as tracked when it matches the tracker's id but is not the home
        // location.
        boolean isTrackedLocation = Assertions.areEqual(locationId, trackedId) && !Assertions.areEqual(locationId, homeId);

        CellStyle style = this.settings;
        float alpha = style.temperature;
        int color = style.humidity;
        if (isTrackedLocation) {
            // Tracked locations get a fixed alpha and color value, which a non-null colorScheme
            // still overrides below.
            alpha = 0.8F;
            color = -15630671;
        }

        v.backgroundColor = color;
        v.backgroundAlpha = alpha;
        WidgetColors.ColorScheme scheme = this.colorScheme;
        if (scheme != null) {
            v.backgroundColor = scheme.color;
            v.backgroundAlpha = scheme.alpha;
        }

        v.textColor = style.pressure;

        if (this.oldAndroid) {
            DateFormatter formatter = ClockFormatter.getFormatter();
            long time = this.moment.getCurrentLocalTime();
            v.setTimeText(formatter.formatTime(time, false, false));
            String amPm = formatter.formatAmPm(time);
            // The AM/PM label is hidden when the formatter returns an empty or null string.
            v.setAmPmVisible(!TextUtils.isEmpty(amPm));
            v.setAmPm(amPm);
            long localTime = this.moment.getCurrentLocalTime();
            // Subtracting 1 makes a day-of-week value of 1 select the first two-letter name.
            String dayName = DayMonthNames.getTwoLetterDayNames().get(TimeUtils.getDayOfWeek(localTime) - 1);
            String dayOfMonth = "" + TimeUtils.getDayOfMonth(localTime);
            // The month value is used directly as the index into the short month names.
            int month = TimeUtils.getMonth(localTime);
            v.setDateText(DateFormatUtils.formatDate(dayName, DayMonthNames.getShortMonthNames().get(month), dayOfMonth, Localization.toLanguageCode(Localization.getLanguage())));
        } else {
            ClockSmallViewConfigurator configurator = new ClockSmallViewConfigurator(this.context);
            configurator.height = this.height;
            configurator.width = this.width;
            configurator.big = big;
            configurator.hasTouchButton = this.settings.isNight;
            configurator.configure(v);
            // The GMT offset in hours adds the device offset minutes over 60 to the moment's time
            // zone; for example 2 plus 30 minutes gives 2.5.
            v.setGmtOffset(DateFormatUtils.formatGmtOffset(this.moment.getTimeZone() + TimeUtils.getTimeOffsetMinutes() / 60.0F));
            v.setDatePattern(this.getDatePattern());
        }

        LocationInfo info = LocationInfoCollection.getByIdOrThrow(locationId);
        // Without location info the build is abandoned with a warning and null is returned to the
        // caller.
        if (info == null) {

            Log2.logWarning("WidgetController.updateRemoteViews(), info is null, locationId=" + locationId + ", skipped");
            return null;
        }

        v.setLocationName(info.getDisplayName());
        CurrentWeather weather = this.data.weather;
        v.setTemperatureText(WeatherFormatter.formatWeatherTemperature(weather, false, false));
        // The icon shows only for weather that exists and is not expired.
        boolean iconVisible = weather.hasWeather && !weather.isExpired();

        v.setIconVisible(iconVisible);
        v.setDescription(this.settings.description);
        if (iconVisible) {
            boolean isNight = this.data.isNight();
            v.setIconRes(WidgetIconHelper.INSTANCE.getDefaultIcon() + this.getWeatherIcon(weather, isNight));
        }

        v.setNight(this.settings.isNight);
        int contentAlpha;
        // Compact mode dims content to 51 of 255, one fifth opacity.
        if (this.compact) {
            contentAlpha = 51;
        } else {
            contentAlpha = 255;
        }

        v.setContentAlpha(contentAlpha);
        if (!this.compact) {
            // All click targets are attached only when not compact and the calendar flag is on.
            if (this.isCalendarEnabled()) {
                v.setClickIntent(WidgetController.createWidgetUpdateIntent(this.context, this.settings.iconId, this.locationInfo.getCurrentLocationId(), 6));

                // Each PendingIntent here takes a fresh request code from the shared counter, so
                // the system does not treat them as one.
                int requestCode = ++WidgetController.requestCounter;
                PendingIntent alarmIntent = PendingIntent.getActivity(this.context, requestCode, DeviceUtils.createAlarmIntent(), 0);
                v.setClockClickIntent(alarmIntent);

                Intent calendarIntent = new Intent("android.intent.action.VIEW");
                calendarIntent.setComponent(new ComponentName("com.google.android.calendar", "com.android.calendar.LaunchActivity"));
                // The date click is attached only when some activity can handle the calendar
                // intent.
                if (DeviceUtils.isIntentResolvable(this.context, calendarIntent)) {
                    int calendarRequestCode = ++WidgetController.requestCounter;
                    PendingIntent calendarPendingIntent = PendingIntent.getActivity(this.context, calendarRequestCode, calendarIntent, 0);
                    v.setDateClickIntent(calendarPendingIntent);
                }

                // Primary and secondary intents are optional and built fresh on each build.
                PendingIntentBuilder builder = this.primaryBuilder;
                if (builder != null) {
                    v.setPrimaryIntent(builder.build());
                }

                builder = this.secondaryBuilder;
                if (builder != null) {
                    v.setSecondaryIntent(builder.build());
                }
            }
        }


        return v;
    }

    public boolean isCalendarEnabled() {
        return this.isCalendarEnabledFlag;
    }

    public void setPrimaryBuilder(PendingIntentBuilder builder) {
        this.primaryBuilder = builder;
    }

    public void setCalendarEnabled(boolean enabled) {
        this.isCalendarEnabledFlag = enabled;
    }

    public void setSecondaryBuilder(PendingIntentBuilder builder) {
        this.secondaryBuilder = builder;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    /**
     * Only stores the size; big is computed here just for the log line, and computing it reads
     * settings, so setSettings must come first.
     */
    public void setSize(int width, int height, boolean portrait) {
        this.width = width;
        this.height = height;
        boolean big = this.isBigSize(height);
        Log2.log("ClockSmallViewController", "setSize: w=%d, h=%d, port=%b, big=%b", width, height, portrait, big);
    }

    public void setSettings(CellStyle settings) {
        this.settings = settings;
    }
}
