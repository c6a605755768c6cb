/*
 * Renders a detailed weather widget. createRemoteViews reads the host-reported size and
 * orientation, picks one of four layouts, fills location, temperature, wind, pressure, humidity,
 * dew point, sunrise and sunset texts, and fits the temperature text. updateViews adds click
 * intents for the root, configuration button and refresh, passes the views to a ClockWidget and
 * pushes them through AppWidgetManager. Changes from host settings, the moment model and the host
 * tracker all end in updateIfIdle, so every source shares one redraw path. The settings listener
 * lives from construction to onDispose; the other two are attached in onStart and removed in
 * onDispose.
 */
package app.widget.inspector;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import app.config2.DebugFlags;
import app.core.HostController;
import app.core.MomentChangeEvent;
import app.alarms.DensityUtils;
import clock.layout.FitTextViewParamsBuilder;
import clock.layout.TextParams;
import app.location.LocationInfo;
import app.location.LocationInfoCollection;
import app.moment.DayTextsKt;
import app.moment.MomentModel;
import app.config2.Log2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import util.TextUtil;
import app.views.RemoteViewHelper;
import weather.CurrentWeather;
import weather.WeatherFormatter;
import app.widget.ClockWidget;
import app.widget.WidgetInfo;
import app.widget.WidgetOptions;
import yo.app.R;
import yo.widget.WidgetController;
import yo.widget.inspector.InspectorWidgetConfigurationActivity;

public class InspectorWidgetController extends WidgetController {
    private final HostController.OrientationListener settingsListener = this::onSettingChanged;
    private EventListener locationListener = (EventListener<Event>)  e -> onLocationChanged(e);
    private EventListener weatherListener = (EventListener<Event>) e -> onWeatherChanged(e);
    /**
     * Receives every finished view in updateViews; onStart calls its stop, and onDispose calls its
     * start and then clears the field, so updates are expected only between onStart and onDispose.
     */
    private ClockWidget contentRenderer = new ClockWidget(this);

    public InspectorWidgetController(Context context, WidgetInfo widgetInfo) {
        super(context, widgetInfo, "InspectorWidgetController");
        HostController.getInstance().addListener(this.settingsListener);
    }

    private void onSettingChanged(boolean tempChanged) {
        updateIfIdle();
    }

    private void onLocationChanged(Event e) {
        updateIfIdle();
    }


    /**
     * The event's moment is copied into the widget's model only when its tag equals the location's
     * selected or resolved id; unrelated events still reach updateIfIdle, so the widget redraws
     * either way.
     */
    private void onWeatherChanged(Event e) {
        MomentChangeEvent event = (MomentChangeEvent)e;
        if (TextUtil.areEqual(this.widgetHolder.getLocation().getSelectedId(), event.tag) || TextUtil.areEqual(this.widgetHolder.getLocation().getResolvedId(), event.tag)) {
            MomentModel model = this.widgetHolder.getMomentModel();
            model.moment.assign(event.moment);
            model.markAllChanged();
            model.cancelValidation();
        }
        updateIfIdle();
    }


    @Override
    public void onOptionsChanged(Bundle args) {
        super.onOptionsChanged(args);
        updateIfIdle();
    }

    /**
     * Opens the location only when a holder exists, the widget is interactive and the extras carry
     * a non-null locationId; otherwise only the superclass handles the intent.
     */
    @Override
    public void onReceiveIntent(Intent intent) {
        super.onReceiveIntent(intent);
        if (widgetHolder == null) {
            return;
        }

        if (!isInteractive()) {
            return;
        }

        if(intent.getExtras().getString("locationId") == null) {
            return;
        }
        openLocation();
    }

    /**
     * Returns null when the resolved location id has no LocationInfo, and updateViews then pushes
     * nothing.
     */
    @Override
    public RemoteViews createRemoteViews() {

        Bundle options = loadWidgetOptions();
        WidgetOptions widgetOptions = new WidgetOptions(options);

        // Portrait pairs the maximum height with the minimum width, landscape the minimum height
        // with the maximum width, following how app widget options report per-orientation sizes.
        int orientation = context.getResources().getConfiguration().orientation;
        boolean portrait = orientation == Configuration.ORIENTATION_PORTRAIT;
        int height = portrait ? widgetOptions.maxHeight : widgetOptions.minHeight;
        int width = portrait ? widgetOptions.minWidth : widgetOptions.maxWidth;
        // At 145 dp or more the 145 layouts and the dense text-sizing constants apply; for example
        // 150 dp is dense, 140 dp is not.
        boolean dense = height >= 145;
        int heightPx = DensityUtils.dpToPx(context, height);
        int widthPx = DensityUtils.dpToPx(context, width);

        int layoutId = R.layout.inspector_widget_layout;
        RemoteViews view = null;
        // A zero or negative height falls back to the plain layout, skipping the bold choice and
        // leaving line4 at its layout visibility.
        if (height > 0) {
            boolean isBold = getWeatherSettings().boldFont;
            if (isBold) {
                layoutId = R.layout.inspector_widget_layout_bold;
            }

            if (dense) {
                layoutId = R.layout.inspector_widget_layout_145;
                if (isBold) {
                    layoutId = R.layout.inspector_widget_layout_145_bold;
                }
            }

            view = new RemoteViews(context.getPackageName(), layoutId);

            // the fourth line only fits when the widget is tall enough
            boolean showLine4 =  dense ? height > 160 : height > 125;
            // A dense widget of 150 dp hides line4 because it needs over 160, while a regular one
            // of 130 dp shows it because it needs over 125.
            view.setViewVisibility(R.id.line4, showLine4 ? View.VISIBLE : View.GONE);
        }
        else {
            view = new RemoteViews(context.getPackageName(), R.layout.inspector_widget_layout);
        }
        updateBackground(view, R.id.widget_background);

        String id = this.widgetHolder.getLocation().getResolvedId();
        LocationInfo info = LocationInfoCollection.INSTANCE.findById(id);
        if (info == null) {
            Log2.log("WidgetController.updateRemoteViews(), info is null, locationId=" + id + ", skipped");
            return null;
        }

        MomentModel weather = this.widgetHolder.getMomentModel();
        CurrentWeather current = weather.weather;

        String locationName = info.getDisplayName();
        String temperatureText = WeatherFormatter.formatWeatherTemperature(current, false, false);
        applyText(view, R.id.location_name, locationName);

        applyText(view, R.id.temperature, temperatureText);

        // The temperature is fitted to a box 56 dp wide whose height is a fraction of the widget
        // width, a third normally or 0.4 when dense, less the minimum padding on both sides.
        if (heightPx > 0) {
            FitTextViewParamsBuilder builder = new FitTextViewParamsBuilder(context);
            int maxWidth = DensityUtils.dpToPx(context, 56);
            int defaultVerticalPadding = Math.round(DensityUtils.dpToPxFloat(context, 7.5f));
            int minVerticalPaddingPx = DensityUtils.dpToPx(context, 2);
            float textHeightFactor = 1f / 3f;
            if (dense) {
                defaultVerticalPadding = DensityUtils.dpToPx(context, 3);
                minVerticalPaddingPx = DensityUtils.dpToPx(context, 4);
                textHeightFactor = 0.4f;
            }

            // Example at 1 px per dp with widthPx 300: regular gives round(100) - 2*2 = 96 px,
            // dense gives round(120) - 2*4 = 112 px; a very narrow widget could go negative, hence
            // the clamp to 0.
            int textMaxHeight = Math.round(widthPx * textHeightFactor) - minVerticalPaddingPx * 2;
            if (textMaxHeight < 0) {
                textMaxHeight = 0;
            }

            TextParams params = builder.build(textMaxHeight, maxWidth, temperatureText, defaultVerticalPadding);
            RemoteViewHelper.setTextSizePx(view, R.id.temperature, params.textSize);
            view.setViewPadding(R.id.temperature, 0, params.paddingTop, 0, params.paddingBottom);
        }

        updateWeatherIcon(view, R.id.weather_icon);

        String windSpeedText = WeatherFormatter.formatWindSpeed(current);
        boolean debugWindSpeed = DebugFlags.enabled;
        applyText(view, R.id.wind_speed, windSpeedText);

        String windDirectionText = WeatherFormatter.formatWindDirection(current);
        boolean debugWindDirection = DebugFlags.enabled;
        applyText(view, R.id.wind_direction, windDirectionText);

        String description = WeatherFormatter.formatDescription(current);
        applyText(view, R.id.description, description);

        updatePressure(view, R.id.pressure);

        String feelsLikeText = WeatherFormatter.formatFeelsLike(current);
        boolean debugFeelsLike = DebugFlags.enabled;
        applyText(view, R.id.feels_like, feelsLikeText);

        String humidityText = WeatherFormatter.formatHumidity(current);
        applyText(view, R.id.humidity, humidityText);

        String updateTimeText = WeatherFormatter.formatObservationTime(current, weather.moment.isLive());
        applyText(view, R.id.update_time, updateTimeText);

        String dewPointText = WeatherFormatter.formatDewPoint(current);
        applyText(view, R.id.dew_point, dewPointText);

        String sunriseText = DayTextsKt.formatSunrise(weather);
        applyText(view, R.id.sunrise, sunriseText);

        String sunsetText = DayTextsKt.formatSunset(weather);
        applyText(view, R.id.sunset, sunsetText);

        // When no stored entry matches this widget id, the buttons container keeps the layout's
        // default visibility.
        WidgetInfo widgetContent = getWeatherSettings().getWidgetById(getWidgetId());
        if (widgetContent != null) {
            view.setViewVisibility(R.id.buttons_container, widgetContent.getShowControls() ? View.VISIBLE : View.GONE);
        }

        applyHeader(view);

        return view;
    }

    /**
     * Each listener is removed from the same source and instance it was added to in onStart or the
     * constructor; otherwise the widget would stay subscribed.
     */
    @Override
    protected void onDispose() {
        this.contentRenderer.start();
        this.contentRenderer = null;
        this.widgetHolder.getMomentModel().getChangeEvent().remove(this.locationListener);
        HostController.getInstance().getTracker().changeSignal.removeListener(this.weatherListener);
        HostController.getInstance().removeListener(this.settingsListener);
    }

    /**
     * Draws once before subscribing, so current data shows even before any change event arrives.
     */
    @Override
    protected void onStart() {
        updateIfIdle();
        this.widgetHolder.getMomentModel().getChangeEvent().add(this.locationListener);
        HostController.getInstance().getTracker().changeSignal.add(this.weatherListener);
        this.contentRenderer.stop();
    }


    /**
     * When createRemoteViews returns null, nothing is sent and the widget keeps its previous
     * content.
     */
    @Override
    @SuppressLint({"NewApi", "InlinedApi"})
    protected void updateViews() {
        RemoteViews view = createRemoteViews();
        if (view == null) {
            return;
        }
        PendingIntent widgetIntent = createWidgetPendingIntent();
        view.setOnClickPendingIntent(R.id.root, widgetIntent);

        this.contentRenderer.update(view);

        // Incrementing the counter first gives this configuration PendingIntent its own request
        // code, so FLAG_UPDATE_CURRENT does not replace intents created with other codes.
        requestCounter++;
        Intent configurationIntent = createIntent(InspectorWidgetConfigurationActivity.class);
        PendingIntent configurationPendingIntent = PendingIntent.getActivity(context, requestCounter, configurationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.btn_configuration, configurationPendingIntent);

        setRefreshClick(view);

        AppWidgetManager.getInstance(context).updateAppWidget(getWidgetId(), view);
    }
}
