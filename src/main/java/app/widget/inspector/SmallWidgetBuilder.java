/*
 * Assembles a SmallInspectorWidget from a moment model and a location controller. fillStyle copies
 * tint, alpha, background shape and text color; fillWidgetData then adds the icon, wind,
 * feels-like and temperature texts and, only while an update is pending, a click intent. The
 * style, alpha and tintColor fields must be set before buildWidgetData, since both fill steps read
 * them. handleIntent either moves the host tracker to the requested location and moment or opens
 * the widget activity.
 */
package app.widget.inspector;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.core.HostController;
import data.UnitFormatter;
import data.UnitLabel;
import app.forecast.CellStyle;
import app.forecast.ForecastCellBase;
import app.forecast.ForecastLayoutConfig;
import app.i18n.Localization;
import app.widget.icons.WidgetIconHelper;
import app.location.LocationController;
import app.location.LocationManager2;
import app.moment.MomentModel;
import core.AppContext;
import app.precipitation.GustData;
import app.precipitation.Wind;
import rs.lib.mp.time.Moment;
import app.scene.control.TimeState;
import util.TextUtil;
import weather.CurrentWeather;
import weather.WeatherFormatter;
import yo.app.R;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.widget.WidgetController;

public class SmallWidgetBuilder {
    private Context context = AppContext.getInstance().getContext();
    private final LocationController locationInfo;
    private final MomentModel weatherState;
    /**
     * Gates the click intent in fillWidgetData: while false, the cell gets no clickIntent.
     */
    private boolean pendingUpdate;
    public ForecastLayoutConfig layout;
    public CellStyle style;
    public float alpha;
    public int tintColor;

    public SmallWidgetBuilder(MomentModel weather, LocationController locationInfo1) {
        locationInfo = locationInfo1;
        weatherState = weather;
    }

    public void onResize(int width, int height, boolean isSmall) {
    }

    private int pickIcon(CurrentWeather weather, boolean isNight) {
        return new WeatherIconPicker().pickForDayTime(weather, isNight);
    }

    private void fillWidgetData(SmallInspectorWidget data) {
        MomentModel weatherState = this.weatherState;
        CurrentWeather weather = weatherState.weather;
        // Weather counts as current only when present and not expired; otherwise the icon is
        // hidden and the wind and feels-like texts stay unset, while the temperature is still
        // formatted.
        boolean hasCurrentWeather = weather.hasWeather && !weather.isExpired();
        data.showIcon = hasCurrentWeather;
        data.iconPath = this.style.description;
        boolean isNight = weatherState.isNight();
        // The picker's result is an offset added to the helper's default icon index.
        data.iconIndex = WidgetIconHelper.INSTANCE.getDefaultIcon() + pickIcon(weather, isNight);
        if (weather.hasWeather && !weather.isExpired()) {
            String windText = buildWindText(weather);
            if (windText != null) {
                data.topText = Localization.translate("Wind") + " " + windText;
            }
        }
        if (weather.hasWeather && !weather.isExpired()) {
            String feelsLike = WeatherFormatter.formatFeelsLike(weather);
            if (feelsLike != null) {
                data.descriptionText = feelsLike;
            }
        }
        data.temperatureText = WeatherFormatter.formatWeatherTemperature(weather, false, true);
        String locationId = this.locationInfo.getCurrentLocationId();
        PendingIntent updateIntent = WidgetController.createWidgetUpdateIntent(this.context, this.style.iconId, locationId, 7);
        if (isPendingUpdate()) {
            data.clickIntent = updateIntent;
        }
    }

    private void fillStyle(SmallInspectorWidget data) {
        data.backgroundColor = this.tintColor;
        data.backgroundAlpha = this.alpha;
        data.backgroundResId = this.style.highlighted ? R.drawable.small_widget_top_rounded_background : R.drawable.small_widget_square_background;
        data.textColor = this.style.pressure;
    }

    /**
     * Example with speed 5, gust 8 and direction 270: "5-8", then the unit label, then the compass
     * text for 270 in parentheses. A gust within 0.01 of the speed is dropped, a variable
     * direction replaces the parentheses with the translated word, and a NaN speed returns null.
     */
    protected String buildWindText(CurrentWeather weather) {
        Wind wind = weather.wind;
        float windSpeed = wind.speed.getValue();
        if (Float.isNaN(windSpeed)) {
            return null;
        }
        float abs = Math.abs(windSpeed);
        String builder = UnitFormatter.formatValue("wind_speed", abs, false);
        float gustSpeed = wind.gust.getValue();
        if (!Float.isNaN(gustSpeed)) {
            gustSpeed = Math.abs(gustSpeed);
            if (Math.abs(Math.abs(windSpeed) - Math.abs(gustSpeed)) > 0.01d) {
                builder = builder + "-" +  UnitFormatter.formatValue("wind_speed", gustSpeed, false);
            }
        }
        builder = builder + " " + UnitLabel.getLabel(UnitFormatter.getUnitSystem().getUnit("wind_speed"));
        GustData gust = wind.direction;
        if (gust.variable) {
            return builder + " " + Localization.translate("Variable");
        }
        float rawDirection = gust.getValue();
        if (Float.isNaN(rawDirection)) {
            return builder;
        }
        return builder + " (" + WeatherFormatter.formatCompassDirection(rawDirection, true, false) + ")";
    }

    public ForecastCellBase buildWidgetData() {
        SmallInspectorWidget data = new SmallInspectorWidget();
        fillStyle(data);
        fillWidgetData(data);
        return data;
    }

    /**
     * Ignores intents without a locationId; when updateLocationIfChanged moved the tracker, the
     * activity is not started.
     */
    public void handleIntent(Intent intent) {
        if (this.weatherState == null) {
            return;
        }
        Bundle bundle = intent.getExtras();
        String locationId = bundle.getString("locationId");
        if (locationId == null) {
            return;
        }
        if (updateLocationIfChanged(locationId)) {
            return;
        }
        WidgetController.startWidgetActivity(this.context, this.locationInfo.getCurrentLocationId(), null, null);
    }

    public boolean isPendingUpdate() {
        return pendingUpdate;
    }

    public void setPendingUpdate(boolean pendingUpdate) {
        this.pendingUpdate = pendingUpdate;
    }

    /**
     * Acts only while the host is paused. Java binds && tighter than ||, so the tracker is updated
     * when its moment differs from the model's, or when neither its raw nor its resolved location
     * id equals the requested id; true reports that the tracker changed.
     */
    protected boolean updateLocationIfChanged(String requestedLocationId) {
        HostController hostController = HostController.getInstance();
        if (!hostController.isPaused()) {
            return false;
        }
        TimeState timeState = hostController.getTracker();
        Moment moment = this.weatherState.moment;
        LocationManager2 locationManager = hostController.getModel().getLocationManager();
        String timeStateLocationId = timeState.getLocationId();
        String locationId = locationManager.resolveId(timeStateLocationId);
        if (!timeState.getMoment().equals(moment)
                || !TextUtil.areEqual(timeStateLocationId, requestedLocationId)
                && !TextUtil.areEqual(locationId, requestedLocationId)) {
            timeState.update(requestedLocationId, moment);
            return true;
        }
        return false;
    }
}
