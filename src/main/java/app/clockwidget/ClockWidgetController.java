/*
 * Builds and pushes the home-screen clock widget's RemoteViews, showing time, date, location name,
 * current temperature and wind, through AppWidgetManager. When the record's providerId is 6, all
 * drawing is handed to a ClockSmallExtendedViewController, which is given this class's
 * pending-intent builders; otherwise the layout is picked from the bold setting and the measured
 * height. updateWidgetSize turns widget options into pixel sizes that the layout builder and
 * legacy updaters use. onStart subscribes to moment, location, screen-on and alarm-table changes,
 * and these lead to redraws; onDispose removes the same subscriptions, so it must follow a
 * matching onStart.
 */
package app.clockwidget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import alarms.AlarmContract;
import app.backstack.MainIntents;
import clock.layout.ClockViewParams;
import clock.layout.ClockViewParamsBuilder;
import clock.layout.TextParams;
import app.core.HostController;
import app.core.MomentChangeEvent;
import app.datetime.TimeUtils;
import app.alarms.DensityUtils;
import app.alarms.DeviceUtils;
import app.forecast.CellStyle;
import app.widget.forecast.ItemIntentFactory;
import app.widget.forecast.TimeIntentFactory;
import app.location.LocationInfo;
import app.location.LocationInfoCollection;
import app.moment.MomentModel;
import app.views.RemoteViewHelper;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import core.AppContext;
import app.config2.Log2;
import app.scene.control.TimeState;
import app.device2.Assertions;
import weather.CurrentWeather;
import weather.WeatherFormatter;
import widget.LegacyBackgroundUpdater;
import app.widget.WidgetOptions;
import app.widget.WidgetInfo;

import yo.app.R;
import yo.widget.DateAlarmWidgetUpdater;
import yo.widget.WidgetController;
import yo.widget.clock.ClockSmallWidgetConfigurationActivity;
import yo.widget.clock.ClockWidgetConfigurationActivity;
import yo.widget.clock.ClockWidgetProvider;

public class ClockWidgetController extends WidgetController {
    private final ClockViewParamsBuilder clockLayout;
    /**
     * True when the measured height is at least 145dp in pixels; selects the
     * clock_widget_layout_145 layouts and is passed to the legacy updaters.
     */
    private boolean isLargeSize;
    private int widthPx;
    private int heightPx;
    /**
     * Query on the alarms table, kept open only so alarmObserver can watch it; it is closed in
     * onDispose.
     */
    private Cursor alarmCursor;
    private ContentObserver alarmObserver;
    /**
     * Created only when providerId is 6, so every use outside onReceiveIntent sits behind that
     * same check.
     */
    private ClockSmallExtendedViewController weatherWidget;
    private BroadcastReceiver screenOnReceiver;
    /**
     * Created together with legacyBackground in onStart only below API 17, and both are cleared
     * together in onDispose.
     */
    private DateAlarmWidgetUpdater legacyView;
    private LegacyBackgroundUpdater legacyBackground;

    public ClockWidgetController(Context context, WidgetInfo record) {
        super(context, record, "ClockWidgetController");

        // Redraws when the screen turns on, so the widget is current when it becomes visible
        // again; registered in onStart and unregistered in onDispose.
        this.screenOnReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_SCREEN_ON)) {
                    updateIfIdle();
                }
            }
        };

        if (record.providerId == 6) {
            weatherWidget = new ClockSmallExtendedViewController(widgetHolder.getMomentModel());
            weatherWidget.setSettings(CellStyle.fromForecast(getWeatherSettings(), record));
            weatherWidget.getSmallViewController().setPrimaryBuilder(this::createDefaultPendingIntent);
            weatherWidget.getSmallViewController().setSecondaryBuilder(this::createConfigPendingIntent);
            // createDatePendingIntent is passed to setForecastSource and createTimePendingIntent
            // to setForecastProvider; the controller uses these to build click targets for its
            // cells.
            TimeIntentFactory timeIntentFactory = (widgetId, toActivity, info, timeMillis) -> createDatePendingIntent(widgetId, toActivity, info, timeMillis);
            ItemIntentFactory itemIntentFactory = (widgetId, toActivity, info, timeMillis) -> createTimePendingIntent(widgetId, toActivity, info, timeMillis);
            weatherWidget.setForecastSource(timeIntentFactory);
            weatherWidget.setForecastProvider(itemIntentFactory);
        }

        // Must be built before updateWidgetSize runs below, because the non-6 branch calls
        // clockLayout.setSize.
        clockLayout = new ClockViewParamsBuilder(this.context);

        // Below API 16 the size fields keep their defaults (0 and false) until onOptionsChanged or
        // a settings change calls updateWidgetSize.
        if (Build.VERSION.SDK_INT >= 16) {
            updateWidgetSize(loadWidgetOptions());
        }

        // Added here rather than in onStart, yet removed in onDispose.
        HostController.getInstance().addListener(settingsListener);
    }

    private void putDateExtras(Intent intent, long timeMillis) {
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetHolder.getRecord().widgetId);
        intent.putExtra("locationId", widgetHolder.getLocationManager().getSelectedId());
        intent.putExtra("date", TimeUtils.formatDate(timeMillis));
    }

    /**
     * The bundle is used only when getWidgetOptions() returns null. Portrait takes minWidth by
     * maxHeight and landscape maxWidth by minHeight. Example at density 2: portrait with minWidth
     * 250dp and maxHeight 180dp gives 500x360 px, and 360 >= 290 makes isLargeSize true.
     */
    private void updateWidgetSize (Bundle bundle) {
        WidgetOptions settings = new WidgetOptions(bundle);
        if (getWidgetOptions() != null) {
            settings = getWidgetOptions();
        }
        boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        int w = DensityUtils.dpToPx(context, isPortrait ? settings.minWidth : settings.maxWidth);
        int h = DensityUtils.dpToPx(context, isPortrait ? settings.maxHeight : settings.minHeight);
        logDebug("ClockWidgetController", "updateWidgetSize: width=%d, height=%d", w, h);

        getWeatherSettings().getWidgetById(getWidgetId());
        // In this case the size goes only to weatherWidget, and widthPx, heightPx and isLargeSize
        // keep their old values.
        if (targetId == 6) {
            weatherWidget.setSize(w, h, isPortrait);
        }
        else {
            heightPx = h;
            widthPx = w;
            isLargeSize = h >= DensityUtils.dpToPx(context, 145);
            if(legacyBackground != null) legacyBackground.setLarge(isLargeSize);
            if(legacyView != null) {
                legacyView.setWideLayout(isLargeSize);
                legacyView.onResize(heightPx);
                legacyView.setMaxWidth(widthPx);
            }
            clockLayout.setSize(widthPx, heightPx);
        }
    }
    /**
     * Each call takes a fresh request code from the shared static counter, so the PendingIntent
     * does not match earlier ones; FLAG_UPDATE_CURRENT makes it carry the current extras.
     */
    private PendingIntent buildConfigPendingIntent () {
        PendingIntent result;
        int rq = ++WidgetController.requestCounter;
        Class clockWidgetActivityClass = ClockWidgetConfigurationActivity.class;
        if(widgetHolder.getRecord().providerId == 6) clockWidgetActivityClass = ClockSmallWidgetConfigurationActivity.class;
        Intent configIntent = this.createIntent(clockWidgetActivityClass);
        result = PendingIntent.getActivity(context, rq, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return result;
    }
    /**
     * The broadcast form targets ClockWidgetProvider with extra_target_id 3, which onReceiveIntent
     * sends on to weatherWidget.handleIntent; the activity form opens the main screen with action
     * "open".
     */
    private Intent createUpdateIntent (boolean toActivity, int localWidgetId) {
        Intent result;
        if (toActivity) {
            result = MainIntents.createMainIntent(context);
            result.setAction("open");
        } else {
            result = new Intent(getContext(), ClockWidgetProvider.class);
            result.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            result.putExtra("extra_target_id", 3);
            result.putExtra("extra_item_id", localWidgetId);
        }
        return result;
    }
    /**
     * toActivity must match the value given to createUpdateIntent, so that activity intents are
     * wrapped with getActivity and broadcasts with getBroadcast.
     */
    private PendingIntent createPendingIntent (Intent intent, boolean toActivity, int rq) {
        PendingIntent result;
        if (toActivity) {
            result = PendingIntent.getActivity(getContext(), rq, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else {
            result = PendingIntent.getBroadcast(getContext(), rq, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return result;
    }
    private PendingIntent createDefaultPendingIntent () {
        return createRefreshPendingIntent();
    }
    private PendingIntent createConfigPendingIntent () {
        return buildConfigPendingIntent();
    }
    /**
     * Puts localWidgetId into extra_item_id (broadcast form only) and adds the widget id, selected
     * location and formatted date.
     */
    private PendingIntent createDatePendingIntent (int localWidgetId, boolean inActivity, LocationInfo info, long timeMillis) {
        Intent intent = createUpdateIntent(inActivity, localWidgetId);
        putDateExtras(intent, timeMillis);
        return createPendingIntent(intent, inActivity, nextRequestCode());
    }
    /**
     * Always passes -1 as the item id and adds time extras in place of date extras.
     */
    private PendingIntent createTimePendingIntent (int localWidgetId, boolean inActivity, LocationInfo info, long timeMillis) {
        Intent intent = createUpdateIntent(inActivity, -1);
        putTimeExtras(intent, info, timeMillis);
        return createPendingIntent(intent, inActivity, nextRequestCode());
    }
    /**
     * Kept in a field so that onDispose can remove the exact instance that onStart added.
     */
    private EventListener<Event> momentListener = this::onMomentModelChange;
    private void onMomentModelChange (Event event) {
        if (Log2.isDebug) Log2.debug("ClockWidgetController.onMomentModelChange()");
        // While a refresh is running, model change events cause no redraw.
        if (refreshing) return;
        updateIfIdle();
    }

    private EventListener<Event> locationListener = this::onLocationChange;

    /**
     * The event must be a MomentChangeEvent, or the cast throws. The moment is copied into this
     * widget's model only when the event's tag matches the selected or resolved location id; the
     * widget is redrawn in every case.
     */
    private void onLocationChange (Event event) {
        MomentChangeEvent e = (MomentChangeEvent)event;
        if (Assertions.equal(widgetHolder.getLocationManager().getSelectedId(), e.tag) || Assertions.equal(widgetHolder.getLocationManager().getResolvedId(), e.tag)) {
            MomentModel momentModel = widgetHolder.getMomentModel();
            momentModel.moment.assign(e.moment);
            momentModel.markAllChanged();
            momentModel.cancelValidation();
        }
        updateIfIdle();
    }

    private final HostController.RefreshableWidget settingsListener =
            changeFlags -> onSettingsChange(changeFlags);

    /**
     * Re-reads the options bundle and recomputes the size before redrawing, so that setting
     * changes that affect layout take effect.
     */
    private void onSettingsChange (boolean changeFlags) {
        Bundle bundle = loadWidgetOptions();
        updateWidgetSize(bundle);
        updateIfIdle();
    }

    /**
     * A time of 0 leaves out the "time" extra, so the receiver gets only the location and widget
     * id.
     */
    protected void putTimeExtras (Intent intent, LocationInfo city, long time) {
        city.getId();
        intent.putExtra("locationId", widgetHolder.getLocationManager().getSelectedId());
        if (time != 0) intent.putExtra("time", TimeUtils.formatTime(time));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetHolder.getRecord().widgetId);
    }

    @Override
    public void onOptionsChanged (Bundle bundle) {
        super.onOptionsChanged(bundle);
        updateWidgetSize(bundle);
        // The cell style is rebuilt from the widget's stored record after the resize, so the next
        // draw uses the new options.
        if(widgetHolder.getRecord().providerId == 6) weatherWidget.setSettings(CellStyle.fromForecast(getWeatherSettings(), getWeatherSettings().getWidgetById(getWidgetId())));
        updateIfIdle();
    }

    @Override
    public void onReceiveIntent (Intent intent) {
        super.onReceiveIntent(intent);
        if (widgetHolder == null) return;
        // Intents are ignored when the widget is not interactive. Broadcasts marked
        // extra_target_id 3 come from createUpdateIntent and go to the weather controller. Any
        // other intent opens the location only when it carries a locationId extra.
        if (!isInteractive()) return;
        if (intent.hasExtra("extra_target_id")) {
            if(intent.getIntExtra("extra_target_id", -1) == 3) {
                weatherWidget.handleIntent(intent);
                return;
            }
        }
        String locationId = intent.getExtras().getString("locationId");
        if (locationId == null) return;
        openLocation();
    }

    @Override
    public RemoteViews createRemoteViews () {
        // Returns null when the resolved location is not in the collection; updateViews then
        // pushes nothing.
        String locationId = widgetHolder.getLocationManager().getResolvedId();
        LocationInfo info = LocationInfoCollection.findById(locationId);
        if (info == null) {
            Log2.warning("WidgetController.createView(), info is null, locationId=" + locationId
                    + ", skipped");
            return null;
        }
        String locationName = info.getDisplayName();

        WidgetInfo param = widgetHolder.getRecord();

        clockLayout.setSettings(param);
        clockLayout.setTimeSource(getWidgetHolder().getMomentModel());
        RemoteViews views;
        if(param.providerId == 6) {
            TimeState tracker = HostController.getInstance().getTracker();
            int maxRows = 0;
            // Row limit comes from the tracker and is keyed by widget id; it stays 0 when no
            // tracker exists.
            if(tracker != null) maxRows = tracker.getValue(param.widgetId);
            weatherWidget.setMaxRows(maxRows);
            weatherWidget.setSettings(CellStyle.fromForecast(getWeatherSettings(), widgetParams));
            weatherWidget.setHighlighted(refreshing);
            weatherWidget.setTall(isInteractive());
            return weatherWidget.buildRemoteViews();
        }
        // Four layouts are possible: plain, bold, 145, or 145 bold. Example: bold and isLargeSize
        // both true give clock_widget_layout_145_bold.
        int layoutId = R.layout.clock_widget_layout;
        boolean isBoldSetting = getWeatherSettings().boldFont;

        if(isBoldSetting) layoutId = R.layout.clock_widget_layout_bold;
        if (isLargeSize) {
            layoutId = R.layout.clock_widget_layout_145;

            if(isBoldSetting) layoutId = R.layout.clock_widget_layout_145_bold;
        }

        views = new RemoteViews(context.getPackageName(), layoutId);

        updateBackground(views, R.id.widget_background);

        MomentModel momentModel = getWidgetHolder().getMomentModel();

        int locationNameId = R.id.location_name;
        // Below API 17 the legacy updaters fill in the time views themselves; from 17 on, the
        // views are set up with reflected TextClock setters (setTimeZone, setFormat12Hour/24Hour),
        // which first appear at that level.
        if (Build.VERSION.SDK_INT < 17) {
            if (legacyView != null) {
                legacyView.update(views);
                legacyBackground.update(views);
            }
        }
        else {
            // The location name is handed to the builder as the fallback date text.
            clockLayout.setFallbackDateText(locationName);
            ClockViewParams clockParams = clockLayout.buildParams();
            RemoteViewHelper.setViewVisible(views, R.id.ampm, !clockParams.is24Hour);
            views.setString(R.id.ampm, "setTimeZone", clockParams.timeZoneText);
            applyTextColor(views, R.id.ampm);

            views.setString(R.id.clock, "setTimeZone", clockParams.timeZoneText);
            applyTextColor(views, R.id.clock);
            TextParams clock = clockParams.clockParams.timeParams;
            RemoteViewHelper.setTextSizePx(views, R.id.clock, clock.textSize);
            views.setViewPadding(R.id.clock, 0, clock.paddingTop, 0, clock.paddingBottom);

            TextParams ampm = clockParams.clockParams.amPmParams;
            views.setViewPadding(R.id.ampm, 0, ampm.paddingTop, 0, ampm.paddingBottom);
            views.setTextViewTextSize(R.id.ampm, TypedValue.COMPLEX_UNIT_PX, ampm.textSize);

            views.setCharSequence(R.id.date, "setFormat24Hour", clockParams.datePattern);
            views.setCharSequence(R.id.date, "setFormat12Hour", clockParams.datePattern);
            views.setString(R.id.date, "setTimeZone", clockParams.timeZoneText);
            applyTextColor(views, R.id.date);

            // Only one of the two location labels is used, depending on locationBelow, and the
            // other is hidden on the line after next.
            locationNameId = clockParams.locationBelow ? R.id.location_name_below : R.id.location_name;
            // Hide the location label that is not used
            RemoteViewHelper.setViewVisible(views, !clockParams.locationBelow ? R.id.location_name_below : R.id.location_name, false);
            // hasDate shows the alarm row and hides both spacer gaps, and the reverse when it is
            // false; the row text and a click to the device alarm screen are set only when it is
            // shown.
            RemoteViewHelper.setViewVisible(views, R.id.alarm_container, clockParams.hasDate);
            RemoteViewHelper.setViewVisible(views, R.id.underline_box_top_empty_gap, !clockParams.hasDate);
            RemoteViewHelper.setViewVisible(views, R.id.underline_box_bottom_empty_gap, !clockParams.hasDate);
            if (clockParams.hasDate) {
                applyText(views, R.id.alarm_time, clockParams.dateText);
                RemoteViewHelper.setColorFilter(views, R.id.alarm_icon, getWeatherSettings().textColor);
                Intent dateIntent = DeviceUtils.createAlarmIntent();
                PendingIntent dateIntent2 = PendingIntent.getActivity(context, 0, dateIntent, 0);
                views.setOnClickPendingIntent(R.id.alarm_container, dateIntent2);
            }
        }
        // Below API 17 this is always R.id.location_name, because locationNameId is only changed
        // in the branch above.
        RemoteViewHelper.setViewVisible(views, locationNameId, true);
        applyText(views, locationNameId, locationName);

        CurrentWeather weather = momentModel.weather;
        String temperature = WeatherFormatter.formatWeatherTemperature(weather, false, false);
        // A "?" from the formatter means no usable weather: the icon is hidden and the wind text
        // also becomes "?".
        boolean isValid = !"?".equals(temperature);
        applyText(views, R.id.temperature, temperature);
        updateWeatherIcon(views, R.id.weather_icon);
        RemoteViewHelper.setViewVisible(views, R.id.weather_icon, isValid);

        String wind = WeatherFormatter.formatWindSpeed(weather);
        String direction = WeatherFormatter.formatGustDirection(weather);
        // The direction is appended after one space only when it is non-empty; for wind "W" and
        // direction "D" the result is "W D".
        String windResult = TextUtils.isEmpty(direction) ? wind : wind + " " + direction;
        applyText(views, R.id.wind, isValid ? windResult : "?");
        int visibility;
        if (param.getShowControls()) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        views.setViewVisibility(R.id.buttons_container, visibility);
        applyHeader(views);

        return views;
    }

    @Override
    protected void onDispose () {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this relies on a prior onStart.
        context.unregisterReceiver(screenOnReceiver);
        MomentModel momentModel = widgetHolder.getMomentModel();
        momentModel.getChangeEvent().removeListener(momentListener);
        HostController.getInstance().getTracker().changeSignal.remove(locationListener);
        HostController.getInstance().removeListener(settingsListener);
        if (legacyView != null) {
            legacyView.stop();
            legacyView = null;
            legacyBackground.dispose();
            legacyBackground = null;
        }

        if (alarmCursor != null) {
            // The observer is detached before the cursor is closed, and the cursor reference is
            // cleared so a second dispose skips this block.
            alarmCursor.unregisterContentObserver(alarmObserver);
            alarmCursor.close();
            alarmCursor = null;
        }
        alarmObserver = null;
    }

    @Override
    protected void onStart () {
        // Draws once before subscribing, so the widget shows data even if no event arrives.
        updateIfIdle();
        widgetHolder.getMomentModel().getChangeEvent().addListener(momentListener);
        HostController.getInstance().getTracker().changeSignal.addListener(locationListener);

        if (Build.VERSION.SDK_INT < 17) {
            legacyView = new DateAlarmWidgetUpdater(this);
            legacyBackground = new LegacyBackgroundUpdater(this);
            legacyView.start();
            legacyBackground.start();
            // Uses the isLargeSize that updateWidgetSize computed, since the updater is created
            // after sizing.
            legacyBackground.setLarge(isLargeSize);
        }

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        context.registerReceiver(screenOnReceiver, filter);

        // The query can return null, and the observer is registered only on a non-null cursor.
        // Alarm changes call updateViews directly and so skip the idle check. The observer runs on
        // the main handler.
        alarmCursor = context.getContentResolver().query(AlarmContract.Alarms.CONTENT_URI, null, null, null, null);
        alarmObserver = new ContentObserver(AppContext.getInstance().getMainHandler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                Log2.log("ClockWidgetController", "onAlarmsUpdated");
                updateViews();
            }
        };
        if(alarmCursor != null) alarmCursor.registerContentObserver(alarmObserver);
    }

    @SuppressLint({"NewApi", "InlinedApi"})
    @Override
    protected void updateViews() {
        if (Log2.isDebug) Log2.debug("ClockWidgetController.doUpdateRemoteViews(), id=" + getWidgetId());
        RemoteViews views = createRemoteViews();
        if (views == null) return;

        AppWidgetManager manager;
        // The record is looked up again by widget id to choose between the two push paths.
        WidgetInfo optionsSource = getWeatherSettings().getWidgetById(getWidgetId());

        // For providerId 6 the views are pushed as built; click targets come from the builders
        // given to weatherWidget in the constructor.
        if(optionsSource.providerId == 6) {
            manager = AppWidgetManager.getInstance(context);
            manager.updateAppWidget(getWidgetId(), views);
            return;
        }
        views.setOnClickPendingIntent(R.id.root, createWidgetPendingIntent());
        Intent timeIntent;
        // From KitKat on, tapping the time opens the alarm list; before that it opens the
        // set-alarm screen. NEW_TASK is set because the activity is started from outside an
        // activity.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            timeIntent = new Intent("android.intent.action.SHOW_ALARMS");
        } else {
            timeIntent = new Intent("android.intent.action.SET_ALARM");
        }
        timeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent timeIntent2 = PendingIntent.getActivity(this.context, 0, timeIntent, 0);
        views.setOnClickPendingIntent(R.id.time, timeIntent2);
        Intent gmtIntent = new Intent(Intent.ACTION_VIEW);
        final ComponentName gmtCalendar = new ComponentName("com.google.android.calendar",
                "com.android.calendar.LaunchActivity");
        gmtIntent.setComponent(gmtCalendar);
        // The date click is set only when the fixed calendar component resolves, so a device
        // without it gets no date handler.
        if (DeviceUtils.isIntentResolvable(context, gmtIntent)) {
            PendingIntent gmtIntent2 = PendingIntent.getActivity(context, 0, gmtIntent, 0);
            views.setOnClickPendingIntent(R.id.date, gmtIntent2);
        }
        views.setOnClickPendingIntent(R.id.btn_configuration, buildConfigPendingIntent());
        setRefreshClick(views);
        manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(getWidgetId(), views);
    }
}
