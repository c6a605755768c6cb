/*
 * Runs a home-screen widget's settings screen and shows a live preview of the widget. bindViews
 * sets up the views and a preview controller from the stored WidgetConfig. Each switch, seek bar,
 * colour or theme change updates the clone and redraws the preview through updatePreview.
 * Finishing goes through finishWithPermissionCheck, then an optional background-location request,
 * then createWidgetAndFinish, which writes the edits back with saveConfig. The setters (id, type,
 * reconfigure, readOnly, display options) must be called before bindViews, because it reads them
 * all.
 */
package app.widget;
import app.widget.WidgetInfo;

import android.app.Activity;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import app.alarms.DensityUtils;
import app.core.HostController;
import app.core.LocationPermissionDialog;
import app.device2.Assertions;
import app.i18n.Localization;
import app.location.LocationIds2;
import app.location.LocationInfo;
import app.location.LocationInfoCollection;
import app.location.LocationManager2;
import app.timeline.WeatherLoadManager;
import app.widget.forecast.ForecastWidgetController;

import app.request.PermissionChecker;

import app.config2.Log2;

import permissions.PermissionUiController;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.app.R;
import yo.lib.android.view.YoSwitch;
import yo.location.ui.mp.search.LocationPickerActivity;
import yo.widget.WidgetController;

/**
 * Drives the widget configuration screen: it edits a clone of the saved WidgetConfig, widgetState,
 * so that changes made on screen stay out of the saved store until saveConfig copies them back
 * field by field.
 */
public class WidgetConfigurator {

	private final Activity activity;
    /**
     * Id of the widget being configured; it selects the WidgetInfo record in both the clone and
     * the stored config.
     */
    private int appWidgetId;
    private TextView locationNameView;
    private String locationId;
    private int widgetType;
    private WidgetController widgetController;
    private LocationPermissionDialog locationTask;
    private boolean reconfigure;
    /**
     * Clone being edited; bindViews creates it and adds this widget's record to it.
     */
    private WidgetConfig widgetState;
    private final ThemePickerController backgroundHelper;
    private SeekBar transparencySeekBar;
    private PermissionUiController permissionHelper;
    /**
     * The stored config as returned by the model; bindViews sets it.
     */
    private WidgetConfig savedState;
    private YoSwitch roundedCornersSwitch;
    private YoSwitch boldFontSwitch;
    private YoSwitch showLocationSwitch;
    private YoSwitch showControlsSwitch;
    /**
     * When true, the location controls are hidden, and finishing runs finishAction instead of
     * returning a result to the launcher.
     */
    private boolean readOnly;
    /**
     * Listens on the theme picker's theme-name signal and stores the received string as the
     * clone's icon set before redrawing.
     */
    private EventListener<String> locationChangedListener = new EventListener<String>() {
        public void onEvent(String e) {
            widgetState.setIconSet(e);
            updatePreview();
        }
    };

    private EventListener<Integer> statusListener = new EventListener<Integer>() {
        public void onEvent(Integer e) {
            // For any status other than 2, the seek bar is re-synced from the clone's alpha; for
            // example, alpha 0.75 gives progress 25.
            if (2 != e) {
                int progress = (int) ((1 - widgetState.getBackgroundAlpha()) * 100);
                transparencySeekBar.setProgress(progress);
            }
            // This listener can fire before createWidgetController has run, and updatePreview
            // needs a controller.
            if (widgetController == null) {
                return;
            }
            refreshWidgetController();
            updatePreview();
        }
    };

    private EventListener loadListener = new EventListener() {
        public void onEvent(Object e) {
            // The dialog is dropped after one result; result code 3 stops the finish, and any
            // other code goes on to create the widget.
            int resultCode = locationTask.getResultCode();
            locationTask = null;
            if (resultCode == 3) {
                return;
            }
            createWidgetAndFinish();
        }
    };

    /**
     * Run instead of setResult/finish in read-only mode, so it must be set before finishing when
     * readOnly is true.
     */
    public Runnable finishAction = null;
    private WidgetDisplayOptions displayOptions = new WidgetDisplayOptions();

    public WidgetConfigurator(Activity activity) {
        this.activity = activity;
        permissionHelper = new PermissionUiController(activity);
        backgroundHelper = new ThemePickerController(activity);
    }

    private void onBoldFontChanged(CompoundButton boldFontSwitch, boolean isChecked) {
        widgetState.boldFont = isChecked;
        updatePreview();
    }

    /**
     * Only this widget's record in the clone changes; saveConfig later reads the switch itself,
     * not this record.
     */
    private void onShowControlsChanged(CompoundButton button, boolean isChecked){
        WidgetInfo widgetRecord = widgetState.getWidgetById(appWidgetId);
        widgetRecord.setShowControls(isChecked);
        updatePreview();
    }

    private void onRoundedCornersChanged(CompoundButton button, boolean isChecked){
        widgetState.roundedCorners = isChecked;
        refreshWidgetController();
        updatePreview();
    }

    private void finishWithPermissionCheck() {
        LocationManager2 model = HostController.getInstance().getModel().getLocationManager();
        if (Build.VERSION.SDK_INT >= 29) {
            // A widget showing the current location needs background location access
            int backgroundLocationPermission = PermissionChecker.check(activity, "android.permission.ACCESS_BACKGROUND_LOCATION");
            // Permission is requested only for the "#home" location, and only when home follows
            // the device (auto location) or no fixed home exists; check results other than 0 count
            // as not granted.
            if (backgroundLocationPermission != 0 && "#home".equals(locationId) && (model.isAutoLocation() || !model.hasFixedHome())) {
                // The dialog's stateChanged event reaches loadListener, which finishes the flow
                // after the user answers.
                requestLocationPermission();
                return;
            }
        }

        createWidgetAndFinish();
    }

    private void onLocationPicked(String id) {
        Log2.log(id + " tapped");
        locationId = id;
        WidgetInfo record = widgetState.getWidgetById(appWidgetId);
        record.locationId = locationId;
        // The picker result can arrive before the preview controller exists, in which case only
        // the name label changes.
        if (widgetController != null) {
            widgetController.reloadLocation();
            WeatherLoadManager loader = widgetController.getWidgetHolder().getLocationController().updater;
            loader.weatherCache.setEnabled(false);
            loader.forecastCache.setActive(false);
            // The preview's updater does not run, so the new location's weather is asked for here.
            loader.weatherCache.requestLoad(false);
        }
        updateLocationName();
    }

    /**
     * Only forecast controllers are cleaned up; other controller types are left as they are.
     */
    private void refreshWidgetController() {
        if (widgetController instanceof ForecastWidgetController) {
            ForecastWidgetController forecastWidgetController = (ForecastWidgetController) widgetController;
            forecastWidgetController.onCleanup();
        }
    }

    /**
     * Same cleanup as refreshWidgetController, but for the live controller the scene manager holds
     * for this widget id.
     */
    private void refreshWidgetFromManager() {
        WidgetController controller = HostController.getInstance().getSceneManager().getController(appWidgetId);

        if (controller instanceof ForecastWidgetController) {
            ForecastWidgetController forecastWidgetController = (ForecastWidgetController) controller;
            forecastWidgetController.onCleanup();
        }
    }

    private Drawable getWallpaperDrawable() {
        WallpaperManager wpManager = WallpaperManager.getInstance(activity);
        Drawable drawable = null;
        try {
            drawable = wpManager.getDrawable();
        } catch (Exception e) {
            return null;
        }
        return drawable;
    }

    private void openLocationPicker() {
        Intent intent = new Intent(activity, LocationPickerActivity.class);
        // Request code 2 is the one onActivityResult handles.
        activity.startActivityForResult(intent, 2);
        // Passing 0, 0 turns off the activity transition animation.
        activity.overridePendingTransition(0, 0);
    }

    private void requestLocationPermission() {
        String prefix = Localization.translate("YoWindow widgets are not able to display your current location.");
        locationTask = new LocationPermissionDialog(permissionHelper, 2);
        locationTask.setPrefix(prefix);
        locationTask.stateChanged.addListener(loadListener);
        locationTask.requestBackgroundLocation();
    }

    private void updateLocationName() {
        // In read-only mode the location views are hidden by bindViews, so the label is not
        // filled.
        if (readOnly) {
            return;
        }
        LocationManager2 locationManager = HostController.getInstance().getModel().getLocationManager();
        String name = "";
        LocationInfo info = LocationInfoCollection.findById(locationId);
        if (info != null) name = info.getDisplayName();
        // For "#home", the label becomes the translated "Home" plus the home location's display
        // name, e.g. "Home (Riga)"; with no resolvable home id, only "Home" is shown.
        if (locationId.equalsIgnoreCase("#home")) {
            name = Localization.translate("Home");
            String homeLocationName = null;
            String homeId = locationManager.getHomeLocationId();
            if (homeId != null) {
                info = LocationInfoCollection.findById(homeId);
                if (info != null) {
                    homeLocationName = info.getDisplayName();
                }
            }
            if (homeLocationName != null) name += " (" + homeLocationName + ")";
        }
        locationNameView.setText(name);
    }

    private void updatePreview() {
        ViewGroup worldPreview = (ViewGroup) activity.findViewById(R.id.preview);
        ViewGroup holder = (ViewGroup) activity.findViewById(R.id.preview_holder);
        // Needs widgetController to be non-null, so it only works after createWidgetController.
        RemoteViews remoteViews = widgetController.createRemoteViews();
        if (remoteViews == null) {
            throw new IllegalStateException("remoteViews is null");
        }
        HostController hostController = HostController.getInstance();
        WidgetHost sceneManager = hostController.getSceneManager();
        WidgetOptions widgetOptions = null;
        if (Build.VERSION.SDK_INT > 15) {
            Bundle options = AppWidgetManager.getInstance(activity).getAppWidgetOptions(appWidgetId);
            if (options != null) {
                widgetOptions = new WidgetOptions(options);
            }
        }
        // Falls back to the scene manager's size for this widget type when the launcher gives no
        // options or no minimum width.
        if (widgetOptions == null || !widgetOptions.hasMinWidth()) {
            widgetOptions = sceneManager.getWidgetSize(activity, widgetType);
        }
        widgetController.setWidgetOptions(widgetOptions);
        View view = remoteViews.apply(activity.getApplicationContext(), holder);
        boolean isPortrait = (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        // Follows the launcher convention: portrait uses minWidth × maxHeight, landscape uses
        // maxWidth × minHeight. A portrait widget of 250 × 110 dp gets a holder of those sizes
        // converted to pixels.
        int width = DensityUtils.toPixels(activity, isPortrait ? widgetOptions.minWidth : widgetOptions.maxWidth);
        int height = DensityUtils.toPixels(activity, isPortrait ? widgetOptions.maxHeight : widgetOptions.minHeight);
        FrameLayout.LayoutParams holderLayoutParams = (FrameLayout.LayoutParams) holder.getLayoutParams();
        holderLayoutParams.width = width;
        holderLayoutParams.height = height;
        holder.setLayoutParams(holderLayoutParams);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) worldPreview.getLayoutParams();
        // The outer preview area is the widget height plus the base content margin above and
        // below.
        layoutParams.height = height + activity.getResources().getDimensionPixelSize(R.dimen.base_content_margin) * 2;
        worldPreview.setLayoutParams(layoutParams);
        // The old rendering is removed, so only one widget view is ever in the holder.
        holder.removeAllViews();
        holder.addView(view);
    }

    /**
     * The colour goes into the clone and into the picker's swatch, then the preview is redrawn.
     */
    private void setBackgroundColor(int color) {
        widgetState.backgroundColor = color;
        backgroundHelper.setBackgroundBoxColor(color);
        updatePreview();
    }

    private void setTextColor(int color) {
        widgetState.textColor = color;
        backgroundHelper.setTextBoxColor(color);
        updatePreview();
    }

    private void createWidgetController() {
        // May run only once per configurator; onDestroy disposes the controller and sets it back
        // to null.
        Assertions.assertNull(widgetController, "Widget controller NOT null");
        ImageView imageView = (ImageView) activity.findViewById(R.id.preview_background);
        Drawable wallpaperDrawable = getWallpaperDrawable();
        if (wallpaperDrawable != null) {
            imageView.setImageDrawable(wallpaperDrawable);
        }
        WidgetInfo record = widgetState.getWidgetById(appWidgetId);
        widgetController = HostController
                .getInstance()
                .getSceneManager()
                .createController(
                        activity,
                        widgetType,
                        record
                );

        widgetController.setWeatherSettings(widgetState);
        // The preview controller does not schedule its own updates and does not react to taps;
        // redraws come from updateEvent and from user edits.
        widgetController.setUpdateEnabled(false);
        widgetController.setInteractive(false);
        widgetController.updateEvent.addListener(event -> onWidgetUpdated(event));
        widgetController.start();
        updatePreview();
    }

    private Intent buildResultIntent() {
        Intent resultValue = new Intent();
        resultValue.setClass(activity, activity.getClass());
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The chosen location and both switch states go back to the caller along with the widget
        // id.
        resultValue.putExtra("selectedId", locationId);
        resultValue.putExtra("showControls", showControlsSwitch.isChecked());
        resultValue.putExtra("showLocation", showLocationSwitch.isChecked());
        return resultValue;
    }

    private void createWidgetAndFinish() {
        if (Log2.debugEnabled) Log2.log("createWidgetAndFinish(), widgetId=" + appWidgetId);
        // Saving happens before the location check, so the settings are stored even if the check
        // throws.
        saveConfig();
        String locationPart = LocationIds2.requireIdPart(locationId);
        if ("".equals(locationPart)) {
            throw new IllegalArgumentException("locationId is an empty string");
        }
        if (readOnly) {
            finishAction.run();
            return;
        }
        HostController.getInstance().getSceneManager().onConfigFinish(widgetType, appWidgetId, locationId, showControlsSwitch.isChecked());
        Intent resultValue = buildResultIntent();
        // The launcher places the new widget only if the configuration activity returns RESULT_OK
        // with the widget id.
        activity.setResult(Activity.RESULT_OK, resultValue);
        activity.finish();
    }

    private void setupControls() {
        // The default is "#home"; when not reconfiguring, the record's own location id is used
        // instead.
        locationId = "#home";
        if (!reconfigure) {
            WidgetInfo record = widgetState.getWidgetById(appWidgetId);
            locationId = record.locationId;
        }
        updateLocationName();
        WidgetConfig savedState = HostController.getInstance().getModel().getLocationsList();
        transparencySeekBar.setVisibility(View.VISIBLE);
        // The progress is the inverse of alpha, truncated to an int: alpha 0.6 gives progress 40,
        // and full opacity gives 0.
        int progress = (int) ((1 - savedState.getBackgroundAlpha()) * 100);
        transparencySeekBar.setProgress(progress);
        widgetState.setBackgroundAlpha(savedState.getBackgroundAlpha());
        // The listener is attached after setProgress, so setting the initial value does not
        // trigger a preview redraw.
        transparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Maps progress back to alpha; for example, 40 gives 0.6.
                widgetState.setBackgroundAlpha(1 - (seekBar.getProgress() / 100f));
                refreshWidgetController();
                updatePreview();
            }
        });
        Button button = (Button) activity.findViewById(R.id.create_widget_button);
        button.setText(Localization.translate("Create Widget"));
        button.setOnClickListener(view -> onCreateClicked(view));
    }

    private void saveConfig() {
        WidgetConfig savedState = HostController.getInstance().getModel().getLocationsList();
        // Alpha comes from the seek bar, the icon set from the theme picker's current mode, and
        // the two flags from the switches. Colours, theme and corner style come from the clone.
        savedState.setBackgroundAlpha(1 - (transparencySeekBar.getProgress()) / 100f);
        savedState.setIconSet(backgroundHelper.currentMode());
        savedState.showControls = showControlsSwitch.isChecked();
        savedState.backgroundColor = widgetState.backgroundColor;
        savedState.textColor = widgetState.textColor;
        savedState.theme = widgetState.theme;
        savedState.roundedCorners = widgetState.roundedCorners;
        savedState.boldFont = boldFontSwitch.isChecked();
        // Both the preview and the live widget's forecast controllers are cleaned up before the
        // scene manager is told the configuration is done.
        refreshWidgetController();
        refreshWidgetFromManager();
        HostController.getInstance().getSceneManager().onConfigFinish(
                widgetType,
                appWidgetId,
                locationId,
                showControlsSwitch.isChecked()
        );
    }

    private void onWidgetUpdated(Event e) {
        updatePreview();
    }


    private void onCreateClicked(View v) {
        finishWithPermissionCheck();
    }

    private void onLocationClicked(View v) {
        openLocationPicker();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored; only the location picker's request code 2 is handled.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 2:
                String locationId = data.getStringExtra("locationId");
                Assertions.assertNotNull(locationId, "locationId null");
                onLocationPicked(locationId);
                break;
        }
    }

    public void onColorPicked(int requestCode, int color) {
        refreshWidgetController();
        // Any request code other than the background-colour id is treated as a text-colour pick.
        if (requestCode == R.id.background_color) {
            setBackgroundColor(color);
        } else {
            setTextColor(color);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only requests that the permission helper registered are forwarded.
        if (!permissionHelper.hasCallback(requestCode)) {
            return;
        }
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onResume() {
        // Outside reconfiguration, the current edits are written to the stored config each time
        // the screen resumes.
        if (!reconfigure)
            saveConfig();
    }

    public void setDisplayOptions(WidgetDisplayOptions value) {
        this.displayOptions = value;
    }

    public void setReconfigure(boolean reconfigure) {
        this.reconfigure = reconfigure;
    }

    public void setWidgetType(int widgetType) {
        this.widgetType = widgetType;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setAppWidgetId(int appWidgetId) {
        this.appWidgetId = appWidgetId;
    }

    public void onDestroy() {
        if (Log2.debugEnabled) Log2.log("WidgetConfigurationActivity.onDestroy()");

        // The controller is disposed and cleared, theme changes are committed, and the wallpaper
        // bitmap is released. The permission helper is then reset and dropped, so it cannot be
        // used after this point.
        if (widgetController != null) {
            widgetController.dispose();
            widgetController = null;
        }
        backgroundHelper.commitChanges();
        WallpaperManager wpManager = WallpaperManager.getInstance(activity);
        if (wpManager != null) {
            wpManager.forgetLoadedWallpaper();
        }
        permissionHelper.reset();
        permissionHelper = null;
    }

    public void bindViews() {
        TextView locationCaption = (TextView) activity.findViewById(R.id.location_title);
        locationCaption.setText(Localization.translate("Location"));
        // The location rows are hidden in read-only mode.
        locationCaption.setVisibility(readOnly ? View.GONE : View.VISIBLE);
        locationNameView = (TextView) activity.findViewById(R.id.location_name);
        locationNameView.setOnClickListener(view -> onLocationClicked(view));
        activity.findViewById(R.id.location_property).setVisibility(readOnly ? View.GONE : View.VISIBLE);

        activity.findViewById(R.id.font_section).setVisibility(displayOptions.fontSection ? View.VISIBLE : View.GONE);

        boldFontSwitch = activity.findViewById(R.id.bold_font);
        boldFontSwitch.setText(Localization.translate("Bold font"));

        showLocationSwitch = activity.findViewById(R.id.show_location);
        showLocationSwitch.setVisibility(displayOptions.showLocation ? View.VISIBLE : View.GONE);
        if (!readOnly) {
            showLocationSwitch.setText(Localization.translate("Show Location"));
            showLocationSwitch.setChecked(true);
        }
        showControlsSwitch = activity.findViewById(R.id.show_controls_switch);
        showControlsSwitch.setText(Localization.translate("Show controls"));
        showControlsSwitch.setVisibility(displayOptions.showControls ? View.VISIBLE : View.GONE);
        if (readOnly) {
            showControlsSwitch.setVisibility(View.GONE);
        }

        TextView titleTextView = (TextView) activity.findViewById(R.id.weather_icons_label);
        titleTextView.setText(Localization.translate("Weather icons"));
        ((TextView) activity.findViewById(R.id.theme_label)).setText(Localization.translate("Theme"));
        WidgetConfig widgetStore = HostController.getInstance().getModel().getLocationsList();
        savedState = widgetStore;
        WidgetInfo record = widgetStore.getWidgetById(appWidgetId);
        // A widget not yet in the store gets a new record pointing at "#home"; it is added only to
        // the clone.
        if (widgetStore.getWidgetById(appWidgetId) == null) {
            record = new WidgetInfo(appWidgetId, widgetType, "#home");
        }

        // Switches get their starting state before their listeners are attached, so no redraw runs
        // before the preview controller exists.
        boldFontSwitch.setChecked(widgetStore.boldFont);
        boldFontSwitch.setOnCheckedChangeListener((boldFontSwitch, isChecked) -> onBoldFontChanged(boldFontSwitch, isChecked));

        // The clone is taken after the record lookup, and only the clone receives the record.
        widgetState = (WidgetConfig) savedState.clone();
        widgetState.addWidget(record);
        backgroundHelper.setSavedTheme(savedState);
        backgroundHelper.setTheme(widgetState);
        backgroundHelper.bindViews();
        if (reconfigure) {
            boolean showControls = savedState.showControls;
            // When reconfiguring, widget type 3 always starts with controls off, whatever the
            // stored flag says.
            if ((widgetType == 3)) {
                showControls = false;
            }
            showControlsSwitch.setChecked(showControls);
            record.setShowControls(showControls);
        } else {
            showControlsSwitch.setChecked(record.getShowControls());
        }
        showControlsSwitch.setOnCheckedChangeListener((button,isChecked)-> onShowControlsChanged(button, isChecked));

        transparencySeekBar = (SeekBar) activity.findViewById(R.id.background_alpha_seekBar);

        String iconSetPath = null;
        if (widgetStore.hasIconSet()) {
            iconSetPath = widgetStore.getIconSet();
        }
        // When the store holds more than one widget and has no icon set, the picker starts on
        // "shape".
        boolean isSystemWeather = widgetStore.getWidgets().size() > 1;
        if (isSystemWeather && (iconSetPath == null)) {
            iconSetPath = "shape";
        }
        backgroundHelper.setSelectedKind(iconSetPath);
        ((TextView) activity.findViewById(R.id.background_alpha_label)).setText(Localization.translate("Transparency"));

        roundedCornersSwitch = (YoSwitch) activity.findViewById(R.id.rounded_corners);
        roundedCornersSwitch.setChecked(savedState.roundedCorners);
        roundedCornersSwitch.setText(Localization.translate("Rounded corners"));
        roundedCornersSwitch.setOnCheckedChangeListener((button, isChecked)->onRoundedCornersChanged(button, isChecked));

        // The create button is shown only when reconfigure is true.
        activity.findViewById(R.id.create_widget_button).setVisibility(reconfigure ? View.VISIBLE : View.GONE);
        setupControls();
        // Signal listeners are added last, after setupControls and the preview controller, since
        // both listeners redraw the preview.
        createWidgetController();
        backgroundHelper.themeNameSignal.addListener(locationChangedListener);
        backgroundHelper.styleSignal.addListener(statusListener);
    }

}
