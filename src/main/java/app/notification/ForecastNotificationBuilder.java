/*
 * Fills an ongoing weather notification from the location and moment held by a
 * NotificationMomentHolder. The constructor sets up a ForecastRenderer with cell settings and two
 * intent factories that decide what tapping a forecast cell opens. fillBuilder sets the collapsed
 * view, the small temperature icon and, from a threshold install version on, the title and text.
 * updateBuilder does the same and, once setVisible(true) was called, nests the current-weather
 * section into the renderer's expanded view. fillViews serves both views and reads the building
 * flag, which addCurrentWeatherSection sets only around its own call, so the configure button
 * shows only in the expanded view.
 */
package app.notification;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import app.config.AppRegistry;
import app.location.LocationController;
import app.location.LocationInfo;
import app.location.LocationManager2;
import app.colors.ThemeColors;
import app.backstack.MainIntents;
import app.widget.forecast.ItemIntentFactory;
import app.widget.forecast.TimeIntentFactory;
import app.datetime.TimeUtils;
import data.TemperatureConverter;
import data.UnitFormatter;
import data.UnitLabel;
import data.WeatherVariableSet;
import app.moment.MomentModel;
import app.math.HexUtil;
import app.core.HostController;
import j4.NetworkMonitor;
import weather.ConditionFormatter;
import weather.CurrentWeather;
import weather.WeatherFormatter;
import app.precipitation.GustData;
import app.precipitation.Wind;
import app.upsell.StoreLauncher;
import app.device2.DisplayUtils;
import app.settings2.GeneralOptions;
import app.settings2.NotificationOptions;
import app.views.RemoteViewHelper;
import app.request.PermissionChecker;
import app.alarms.DensityUtils;
import app.i18n.Localization;

import yo.app.R;
import yo.host.service.OngoingNotificationService;
import yo.host.ui.options.NotificationSettingsActivity;
import yo.lib.gl.ui.weather.WeatherIcon;

public class ForecastNotificationBuilder {
	private final OngoingNotificationService service;
	protected NotificationMomentHolder model;
	/**
	 * Theme colors are read once here from the notification theme; a later theme change takes
	 * effect only in a new builder.
	 */
	private final ThemeColors units;
	private ForecastRenderer forecastRenderer;

	public ForecastNotificationBuilder(OngoingNotificationService service, NotificationMomentHolder model) {
		this.service = service;
		this.model = model;

		units = ThemeColors.forTheme(NotificationOptions.getTheme());

		// Today's cell opens the store when the trial is live, otherwise the forecast screen for
		// that date; other days send a package-local broadcast with the item id and date. Both
		// branches use request code index + 1.
		TimeIntentFactory timeFactory = new TimeIntentFactory() {
			@Override
			public PendingIntent create(int time2, boolean isToday, LocationInfo info, long time) {
				if (isToday) {
					if (isLive()) {
						return createStorePendingIntent(service);
					}
					return createForecastIntent(time, getBroadcastCode(time2));
				}
				else {
					Intent intent = new Intent("yo.notification.ACTION_FORECAST_ITEM_SELECTED");
					intent.setPackage(service.getPackageName());
					intent.putExtra("locationId", model.getLocation().getCurrentLocationId());
					intent.putExtra("extra_item_id", time2);
					intent.putExtra("date", TimeUtils.formatDate(time));
					// FLAG_UPDATE_CURRENT replaces extras of an existing PendingIntent with the
					// same code, so the per-index code keeps cells apart: index 0 uses 1, index 3
					// uses 4.
					return PendingIntent.getBroadcast(service, getBroadcastCode(time2), intent, PendingIntent.FLAG_UPDATE_CURRENT);
				}
			}

			public PendingIntent createStorePendingIntent(Context context) {
				Intent intent = StoreLauncher.createIntent(context, 2);
				return PendingIntent.getActivity(context, 31, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
		};
		// The first int is the cell index and the last long the moment in milliseconds, matching
		// createItemIntent's parameters.
		ItemIntentFactory itemFactory = (time, isToday, info, time2) -> createItemIntent(time, isToday, info, time2);

		ForecastSettings settings = createCellParams();
		forecastRenderer = new ForecastRenderer(service, model.getLocation(), model.getMoment(), settings, timeFactory, itemFactory);
		// Live state is sampled once here; the renderer does not see later trial changes through
		// this builder.
		forecastRenderer.setLive(isLive());
		// Renderer width is the device's smallest width in dp converted to pixels.
		forecastRenderer.setWidth(DensityUtils.dpToPx(service, DisplayUtils.getSmallestWidthDp(service)));
		forecastRenderer.setPadding(8);
	}

	/**
	 * Opens the main activity with an action asking for location permission; shown only via the
	 * Change button in fillViews.
	 */
	private PendingIntent createPermissionIntent() {
		Intent intent = MainIntents.createMainIntent(service);
		intent.setAction("yo.activity.ACTION_ONGOING_NOTIFICATION_LOCATION_PERMISSION");
		return PendingIntent.getActivity(service, 32, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * dayCode comes from getBroadcastCode, so each day's cell keeps its own PendingIntent.
	 */
	private PendingIntent createForecastIntent(long time, int dayCode) {
		String locationId = model.getLocation().getCurrentLocationId();
		String date = TimeUtils.formatDate(time);
		Intent intent = MainIntents.createLocationIntent(service, locationId, date, null);
		return PendingIntent.getActivity(service, dayCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Broadcast limited to this package; used by the refresh button in the permission banner.
	 */
	private PendingIntent createUpdateIntent() {
		Intent intent = new Intent("yo.notification.UPDATE");
		intent.setPackage(service.getPackageName());
		return PendingIntent.getBroadcast(service, 42, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Column count is computed from screen width: on large screens only 55% of the smallest width
	 * is used, the live cell width is subtracted, and the rest is divided by the cell width,
	 * capped at 10, plus one. Example: 400 dp on a large screen gives 220 dp; if that is 440 px, a
	 * 120 px live cell and 80 px cells give min(320 / 80, 10) + 1 = 5. The cell width dimension
	 * must be non-zero since it divides here.
	 */
	private ForecastSettings createCellParams() {
		ForecastSettings cellParams = new ForecastSettings();
		cellParams.iconPadding = R.layout.forecast_notification_time_cell;
		cellParams.marginTop = R.layout.forecast_live_day_cell_layout;
		cellParams.iconSize = R.layout.forecast_day_cell_layout;
		cellParams.showTime = false;
		cellParams.dayMode = true;
		cellParams.marginStart = R.layout.forecast_notification_layout;
		cellParams.fullWidth = true;
		cellParams.cellCount = 570425343;
		// OR-ing with 0xff000000 sets the alpha byte, making the base color fully opaque.
		cellParams.textSize = ForecastRenderer.BASE_COLOR | 0xff000000;
		cellParams.padding = service.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
		cellParams.elevation = service.getResources().getDimensionPixelSize(R.dimen.forecast_live_cell_width);
		int smallestWidthDp = DisplayUtils.getSmallestWidthDp(service);
		boolean largeScreen = service.getResources().getBoolean(R.bool.large_screen);
		if (largeScreen) {
			smallestWidthDp = Math.round(smallestWidthDp * 0.55f);
		}
		int widthPx = DensityUtils.dpToPx(service, smallestWidthDp);
		int spaceLeft = widthPx - cellParams.elevation - 0;
		cellParams.columns = Math.min(spaceLeft / cellParams.padding, 10) + 1;
		cellParams.label = "color";
		String theme = NotificationOptions.getTheme();
		ThemeColors colors = ThemeColors.forTheme(theme);
		cellParams.backgroundColor = colors.backgroundColor;
		cellParams.textColor = colors.shadowColor;
		// The night theme also switches the label from "color" to "colorBright".
		switch (theme) {
			case "day":
				cellParams.selectedColor = 0xff658aa4;
				break;
			case "night":
				cellParams.selectedColor = 0xff658aa4;
				cellParams.label = "colorBright";
				break;
			default:
				cellParams.selectedColor = 0xff658aa4;
				break;
		}
		return cellParams;
	}

	/**
	 * True only on Android 11 or later, when background location is not granted, the current
	 * location is "#home", and home is either auto-detected or has no fixed value.
	 */
	private boolean needsBackgroundLocation() {
		LocationManager2 locationManager = HostController.getInstance().getModel().getLocationManager();
		String locationId = model.getLocation().getCurrentLocationId();
		boolean needsBackgroundLocation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
				&& PermissionChecker.checkSelfPermission(service, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& "#home".equals(locationId)
				&& (locationManager.isAutoLocation() || !locationManager.hasFixedHome());
		return needsBackgroundLocation;
	}

	private boolean isLive() {
		return AppRegistry.INSTANCE.getTrialState().isLive();
	}

	/**
	 * Opens the location screen at the given moment; putTimeExtras adds the location id and, for a
	 * non-zero moment, the formatted time. Request code is index + 20.
	 */
	private PendingIntent createItemIntent(int index, boolean isToday, LocationInfo info, long momentMs) {
		String momentId = TimeUtils.formatTime(momentMs);
		String locationId = model.getLocation().getCurrentLocationId();
		Intent intent = MainIntents.createLocationIntent(service, locationId, null, momentId);
		putTimeExtras(intent, info, momentMs);
		return PendingIntent.getActivity(service, getActivityCode(index), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Builds the current-weather layout with building set so the configure button is visible, then
	 * clears the target container so only this section sits in it. building is reset afterwards so
	 * later collapsed views hide the button.
	 */
	private void addCurrentWeatherSection(RemoteViews built) {
		RemoteViews remoteViews = new RemoteViews(service.getPackageName(), R.layout.notification_layout);
		setBuilding(true);
		fillViews(remoteViews);
		built.removeAllViews(R.id.current_weather_section);
		built.addView(R.id.current_weather_section, remoteViews);
		setBuilding(false);
	}

	/**
	 * The expanded view is built only when setVisible(true) was called; otherwise only the
	 * collapsed content is set.
	 */
	public void updateBuilder(NotificationCompat.Builder builder) {
		fillBuilder(builder);
		if (visible) {
			RemoteViews remoteViews = forecastRenderer.buildViews();
			addCurrentWeatherSection(remoteViews);
			builder.setCustomBigContentView(remoteViews);
		}
	}

	public void fillBuilder(NotificationCompat.Builder builder) {
		builder.setContent(createRemoteViews());
		builder.setSmallIcon(getIconResId());

		MomentModel momentModel = model.getMomentModel();
		CurrentWeather weather = momentModel.weather;
		// weatherText is "?" unless there is weather and isExpired() is false.
		// A weather without a condition phrase also shows "?".
		String condition = weather.sky.condition.getValue();
		String weatherText = weather.hasWeather && !weather.isExpired() && condition != null
				? ConditionFormatter.INSTANCE.translate(condition)
				: "?";

		// With no current location id the details start empty, unlike fillViews, which shows "?".
		LocationController locationController = model.getLocation();
		String details = locationController.getCurrentLocationId() != null
				? locationController.getCurrentInfo().getDisplayName()
				: "";

		// Feels-like is prefixed first and wind second, so wind leads: "Wind 5 m/s (NW)", "Feels
		// like 3°" and "Oslo" give "Wind 5 m/s (NW) Feels like 3° Oslo".
		if (weather.hasWeather && !weather.isExpired()) {
			String wind = formatWind(weather);
			String feelsLikeLabel = WeatherFormatter.formatFeelsLike(weather);
			if (feelsLikeLabel != null) {
				details = feelsLikeLabel + " " + details;
			}
			if (wind != null) {
				details = Localization.translate("Wind") + " " + wind + " " + details;
			}
		}

		// Below this install version code the builder's title and text are left unchanged.
		int versionCode = GeneralOptions.getInstallVersionCode();
		if (versionCode >= 783) {
			builder.setContentTitle(weatherText);
			builder.setContentText(details);
		}
	}

	/**
	 * Wraps the inner notification layout in the standard container; building is false here
	 * outside addCurrentWeatherSection, so configure stays hidden.
	 */
	public RemoteViews createRemoteViews() {
		RemoteViews remoteViews = new RemoteViews(service.getPackageName(), R.layout.standard_notification_layout);
		RemoteViews innerViews = new RemoteViews(service.getPackageName(), R.layout.notification_layout);
		fillViews(innerViews);
		remoteViews.removeAllViews(R.id.notification_container);
		remoteViews.addView(R.id.notification_container, innerViews);
		return remoteViews;
	}

	/**
	 * Converts the temperature from the "cwf" unit system's temperature type to the current one,
	 * clamps it to -60..130, rounds it and names a drawable: 141 gives "t130", -3.6 rounds to -4
	 * giving "t_4", -0.4 rounds to 0 giving "t0". NaN or an expired weather gives the transparent
	 * icon.
	 */
	protected String getIconName() {
		CurrentWeather weather = model.getMomentModel().weather;

		float temperature = weather.temperature.getValue();
		WeatherVariableSet cwf = UnitFormatter.getUnitSystem("cwf");
		String toType = UnitFormatter.getCurrentUnitSystem().getVariableType("temperature");
		String fromType = cwf.getVariableType("temperature");
		float degrees = TemperatureConverter.getInstance().convert(fromType, toType, temperature);
		// When isExpired() is true, the temperature is treated as absent and the transparent icon
		// is used.
		if (weather.isExpired()) degrees = Float.NaN;
		String iconName;
		if (!Float.isNaN(degrees)) {
			int degrees2 = 0;
			if (degrees >= 0) {
				if (degrees > 130) degrees2 = 130; else degrees2 = Math.round(degrees);
			} else {
				if (degrees < -60) degrees2 = -60; else degrees2 = Math.round(degrees);
			}
			iconName = degrees2 >=0 ? "t" + Integer.toString( degrees2 ) : "t_" + Integer.toString( Math.abs(degrees2) );
		} else {
			iconName = "ic_yowindow_transparent";
		}

		return iconName;
	}

	/**
	 * Returns null when wind speed is NaN. Otherwise it builds "speed[-gust] unit" plus "
	 * Variable" or " (compass)" when a direction is known. Absolute values are used, and gust is
	 * added only if it differs from speed by more than 0.01, e.g. speed 4 and gust 7 give "4-7
	 * <unit> (NW)".
	 */
	protected String formatWind(CurrentWeather weather) {
		String load = null;
		Wind wind = weather.wind;
		float speed = wind.speed.getValue();
		if(!Float.isNaN(speed)) {
			load = UnitFormatter.formatValue("wind_speed", Math.abs(speed), false);
			float gustMs = wind.gust.getValue();
			if(!Float.isNaN(gustMs) && Math.abs(Math.abs(speed) - Math.abs(gustMs)) > 0.01) {
				String gustStr = UnitFormatter.formatValue("wind_speed", Math.abs(gustMs), false);
				load = load + "-" + gustStr;
			}

			load = load + " " + UnitLabel.getLabel(UnitFormatter.getCurrentUnitSystem().getVariableType("wind_speed"));
			GustData gust = wind.direction;
			if(gust.variable) {
				load = load + " " + Localization.translate("Variable");
			} else {
				float deg = gust.getValue();
				if(!Float.isNaN(deg)) {
					load = load + " (" + WeatherFormatter.formatCompassDirection(deg, true, false) + ")";
				}
			}
		}

		return load;
	}

	/**
	 * Maps a cell index to the request code used by today's forecast activity and by other days'
	 * broadcasts.
	 */
	protected int getBroadcastCode(int time) {
		return time + 1;
	}

	/**
	 * getIdentifier returns 0 when no drawable has that name.
	 */
	public int getIconResId() {
		String iconName = getIconName();
		return service.getResources().getIdentifier(iconName, "drawable", service.getPackageName());
	}

	/**
	 * Maps a cell index to the request code for item activity intents.
	 */
	protected int getActivityCode(int time) {
		return time + 20;
	}

	/**
	 * Controls whether the next fillViews shows the configure button.
	 */
	public void setBuilding(boolean building) {
		this.building = building;
	}

	/**
	 * Gates the expanded view in updateBuilder; it stays false until set.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setDayOffset(int dayOffset) {
		forecastRenderer.setDayOffset(dayOffset);
	}

	protected void putTimeExtras(Intent intent, LocationInfo info, long moment) {
		intent.putExtra("locationId", model.getLocation().getCurrentLocationId());
		if (moment != 0) {
			intent.putExtra("time", TimeUtils.formatTime(moment));
		}
	}

	/**
	 * Fills one notification layout: weather icon, wind and location on top, feels-like or a
	 * no-connection note below, temperature, background color, the configure button, the
	 * background-location banner and the tap-to-open intent.
	 */
	protected void fillViews(RemoteViews remoteViews) {
		MomentModel model = this.model.getMomentModel();
		CurrentWeather weather = model.weather;

		int weatherIconId = HostController.getInstance().getModel().getWeatherIconPicker().pickForDayTime(weather, model.isNight());
		String iconName;
		// A picker result of -1 falls back to the generic app icon; otherwise the id is padded to
		// two digits in the drawable name.
		if(weatherIconId != -1) {
			iconName = "weather_icons_color_large_" + HexUtil.padTwoDigits(weatherIconId);
		} else {
			iconName = "ic_yowindow";
		}
		boolean showWeatherIcon = weatherIconId != WeatherIcon.UNSUPPORTED;

		remoteViews.setImageViewResource(R.id.weather_icon, this.service.getResources().getIdentifier(iconName, "drawable", this.service.getPackageName()));
		// 0 is VISIBLE and 4 is INVISIBLE, so an unsupported icon keeps its space in the layout.
		remoteViews.setViewVisibility(R.id.weather_icon, showWeatherIcon ? 0 : 4);
		remoteViews.setViewVisibility(R.id.weather_icon_background, showWeatherIcon ? 0 : 4);
		LocationController locationController = this.model.getLocation();
		String locationLabel = locationController.getCurrentLocationId() != null ? locationController.getCurrentInfo().getDisplayName() : "?";
		String detailsLabel = "";
		boolean haveWeather = weather.hasWeather;
		if (haveWeather && !weather.isExpired()) {
			// wind
			String wind = formatWind(weather);
			if (wind != null) {
				detailsLabel = Localization.translate("Wind") + " " + wind;
			}
		}
		// Two spaces separate wind from location only when wind text exists: "Wind 5 m/s  Oslo",
		// or just "Oslo".
		if (!TextUtils.isEmpty(detailsLabel)) {
			detailsLabel += "  ";
		}

		detailsLabel += locationLabel;

		String weatherLabel = "";
		if (haveWeather && !weather.isExpired()) {
			// add feels like
			String feelsLike = WeatherFormatter.formatFeelsLike(weather);
			if (feelsLike != null) {
				weatherLabel = feelsLike;
			}
		}
		// "No connection" is shown only when there is no weather at all and the network is down;
		// it overrides nothing else since feels-like needs weather.
		if (!haveWeather && !NetworkMonitor.getInstance().isConnected()) {
			weatherLabel = Localization.translate("No connection");
		}

		remoteViews.setTextViewText(R.id.top, detailsLabel); // wind, location
		// A null theme color leaves the layout's default color in place.
		Integer color = units.textColor;
		if (color != null) {
			remoteViews.setTextColor(R.id.top, color);
		}

		remoteViews.setTextViewText(R.id.bottom, weatherLabel); // feels like
		color = units.shadowColor;
		if (color != null) {
			remoteViews.setTextColor(R.id.bottom, color);
		}

		// temperature
		String temperature = WeatherFormatter.formatWeatherTemperature(weather, false, true);
		// A bare "?" gets spaces around it so the temperature slot is not too narrow.
		remoteViews.setTextViewText(R.id.temperature, "?".equals(temperature) ? " ? " : temperature);
		color = units.shadowColor;
		if (color != null) {
			remoteViews.setTextColor(R.id.temperature, color);
		}

		color = units.backgroundColor;
		if (color != null) {
			RemoteViewHelper.setBackgroundColor(remoteViews, R.id.notification_layout, color);
		}
		remoteViews.setViewVisibility(R.id.configure, building ? View.VISIBLE : View.GONE);
		Intent setingsIntent = new Intent(service, NotificationSettingsActivity.class);
		setingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The settings tap uses fixed request code 30.
		remoteViews.setOnClickPendingIntent(R.id.configure, PendingIntent.getActivity(service, 30, setingsIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		boolean needsBackgroundLocation = needsBackgroundLocation();
		remoteViews.setViewVisibility(R.id.no_geo_location_access, needsBackgroundLocation ? View.VISIBLE : View.GONE);
		// Exactly one of the two buttons shows: before the host is initialized a Change button
		// opens the permission screen; after it, a tinted refresh icon sends the update broadcast.
		if (needsBackgroundLocation) {
			boolean isInitialized = HostController.getInstance().isInitialized;
			remoteViews.setViewVisibility(R.id.enable_button, isInitialized ? View.GONE : View.VISIBLE);
			if (!isInitialized) {
				remoteViews.setTextViewText(R.id.enable_button, Localization.translate("Change"));
				remoteViews.setOnClickPendingIntent(R.id.enable_button, createPermissionIntent());
			}
			remoteViews.setViewVisibility(R.id.refresh_image, isInitialized ? View.VISIBLE : View.GONE);
			if (isInitialized) {
				remoteViews.setOnClickPendingIntent(R.id.refresh_image, createUpdateIntent());
				RemoteViewHelper.setColorFilter(remoteViews, R.id.refresh_image, 0xff117eb1);
			}
			remoteViews.setTextViewText(R.id.geo_location_error_txt, Localization.translate("Location permission required"));
		}
		Intent appIntent = MainIntents.createMainIntent(service);
		// Tapping anywhere on the content opens the main screen with request code 32.
		remoteViews.setOnClickPendingIntent(R.id.content, PendingIntent.getActivity(service, 32, appIntent, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	/**
	 * Set only by setBuilding; addCurrentWeatherSection raises it around its own fillViews call.
	 */
	private boolean building;
	private boolean visible;
}
