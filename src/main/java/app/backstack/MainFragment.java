package app.backstack;

import activityresult.PermissionResultController;
import app.timeline.WeatherLoadManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import base.ScreenHelper;

import app.config2.DebugFlags;
import app.config2.ErrorReporter;
import app.config2.Log2;
import app.core.HostController;
import app.datetime.TimeUtils;
import app.dialogs.RateDialog;
import app.guide.GuideController;
import app.i18n.Localization;
import app.location.CountryCodes;
import app.location.LocationInfo;
import app.location.LocationInfoCollection;
import app.location.LocationInfoDownloadTask;
import app.location.LocationManager2;
import app.location.LocationPoint;
import app.moment.MomentController;
import app.remoteconfig.RemoteConfigController;
import app.result.ActivityResultController;
import app.settings2.DebugSettings;
import app.settings2.GeneralOptions;
import app.syvidex.SyviDexDialogFragment;
import app.upsell.StoreLauncher;
import landscape.OpenLandscapeTask;

import permissions.PermissionResultListener;
import permissions.PermissionUiController;

import radar.LocationCategory;
import radar.RadarActivity;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;

import yo.activity.MainActivity;
import yo.activity.YoActivityInputException;
import yo.app.R;
import yo.host.ui.options.SettingsActivity;
import yo.host.ui.options.WeatherSettingsActivity;
import yo.location.ui.mp.search.LocationPickerActivity;
import yo.weather.ui.mp.CurrentWeatherSettingsActivity;

/**
 * The main screen: the live landscape of the selected location with its weather (MainPane) and
 * the controllers around it (overflow menu, share, problem report, rate, in-app update, guides,
 * alarms, notification and link launches). The landscape is made once the host is loaded.
 */
public class MainFragment extends HostFragment {
    private static final String LOG_TAG = "MainFragment";

    public static final int REQUEST_OPTIONS = 1;
    public static final int REQUEST_LOCATION_SEARCH = 2;
    public static final int REQUEST_WEATHER_SETTINGS = 4;
    public static final int REQUEST_LANDSCAPE_ORGANIZER = 5;
    public static final int REQUEST_STORAGE_ACCESS = 6;

    /**
     * Dispatched when the screen content should be refreshed (resume, new intent).
     */
    public Signal landscapeMonitor = new Signal<>();

    @Nullable
    private MainPane controller;
    @Nullable
    private BackStackController navigator;
    private PermissionUiController permissions;
    private final ActivityResultController activityResults = new ActivityResultController();
    private final PermissionResultController appController = new PermissionResultController(REQUEST_STORAGE_ACCESS);
    private LandscapeOrganizerController landscapeController;
    private LandscapeCardController router;
    private OverflowMenuController menuController;
    private ShareController shareController;
    private ReportSender reportSender;
    private RateDialog rateController;
    private AppUpdateController appUpdateController;
    private AnalyticsTracker analyticsTracker;
    private AppIndexingHelper indexingHelper;
    private HomeListener homeListener;
    private AlarmController alarmController;
    private NotificationRouter notificationRouter;
    private GuideController guideController;
    private DebugActions testController;
    @Nullable
    private LaunchIntentParser launchParser;

    private int uiLockCount;
    private long lastTouchTime;
    private boolean busy;
    /**
     * The landscape app starts paused, so the first resume resumes it too.
     */
    private boolean wasPaused = true;
    private boolean destroyed;

    public MainFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log2.log("MainFragment.onCreate()");
        permissions = new PermissionUiController(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.main_fragment, container, false);
        this.view = result;
        result.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                lastTouchTime = System.currentTimeMillis();
            }
            return false;
        });
        FrameLayout contentView = result.findViewById(R.id.main_content);

        Intent intent = requireActivity().getIntent();
        LaunchIntentParser parser = new LaunchIntentParser();
        try {
            parser.parseIntent(intent);
        } catch (YoActivityInputException e) {
            Toast.makeText(getActivity(), Localization.translate("Landscape load error"), Toast.LENGTH_SHORT).show();
        }
        launchParser = parser;

        controller = new MainPane(this);
        // The screen launches at the intent's location, date and time.
        controller.launchParams = parser;
        controller.onViewAttached(container);
        controller.setRole(1);
        controller.resetTimeoutForIntent(intent);
        controller.onCreateApp();
        controller.beginPreload(contentView);
        navigator = new BackStackController(controller);

        landscapeController = new LandscapeOrganizerController(this);
        router = new LandscapeCardController(landscapeController);
        menuController = new OverflowMenuController(this);
        shareController = new ShareController(this);
        reportSender = new ReportSender(this);
        rateController = new RateDialog(this);
        appUpdateController = new AppUpdateController(this);
        analyticsTracker = new AnalyticsTracker(this);
        indexingHelper = new AppIndexingHelper(this);
        homeListener = new HomeListener(this);
        alarmController = new AlarmController(this);
        notificationRouter = new NotificationRouter(this);
        guideController = new GuideController(this);
        testController = new DebugActions(this);
        // The menu follows the moment's weather on the GL thread: it attaches once the screen's
        // model and GL thread exist.
        controller.onLandscapeReadySignal.once(e -> menuController.attach());
        // A landscape file the app was opened with (VIEW) is shown once the screen is up.
        Uri landscapeFile = parser.getContentUri();
        if (landscapeFile != null) {
            controller.onLandscapeReadySignal.once(e -> openLandscapeFile(landscapeFile));
        }

        String locationId = parser.getLocationId();
        if (locationId != null) {
            navigator.changeRootLocation(locationId);
        }
        HostController.getInstance().loadModelWith(() -> onHostReady(intent));
        return result;
    }

    /**
     * The launch intent's alarm and notification parts need the loaded host.
     */
    private void onHostReady(Intent intent) {
        if (destroyed) {
            return;
        }
        handleLaunchIntent(intent);
        // Guides run over the HUD, so the first one is chosen once the landscape is shown.
        controller.onLandscapeReadySignal.once(e -> guideController.startFirstGuide2());
    }

    private void handleLaunchIntent(Intent intent) {
        analyticsTracker.trackExternalLink(intent);
        if ("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equals(intent.getAction())) {
            // The alarm's prompt is drawn over the landscape, so a launch by the alarm waits for it.
            if (isReady()) {
                alarmController.handleAlarmIntent2(intent);
            } else {
                controller.onLandscapeReadySignal.once(e -> alarmController.handleAlarmIntent2(intent));
            }
            return;
        }
        if (NotificationExtras.isFirebaseNotificationIntent(intent)) {
            notificationRouter.handleNotification(intent);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log2.log("MainFragment.onNewIntent(), " + intent);
        if (controller == null) {
            return;
        }
        LaunchIntentParser parser = new LaunchIntentParser();
        try {
            parser.parseIntent(intent);
        } catch (YoActivityInputException e) {
            Toast.makeText(getActivity(), Localization.translate("Landscape load error"), Toast.LENGTH_SHORT).show();
            return;
        }
        launchParser = parser;
        controller.resetTimeoutForIntent(intent);
        String locationId = parser.getLocationId();
        if (locationId != null && navigator != null) {
            navigator.changeRootLocation(locationId);
        }
        HostController.getInstance().loadModelWith(() -> {
            if (!destroyed) {
                handleLaunchIntent(intent);
            }
        });
        landscapeMonitor.dispatch(null);
    }

    @Override
    public void refresh() {
        if (controller == null) {
            return;
        }
        landscapeMonitor.dispatch(null);
    }

    @Override
    public void setBusy(boolean value) {
        busy = value;
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * Asked by the activity on Back: true while the screen waits for another screen it opened (the
     * UI is locked), or when Back returns to the location shown before.
     */
    @Override
    public boolean hasPendingChanges() {
        return uiLockCount > 0 || (navigator != null && navigator.back());
    }

    public void lockUi() {
        uiLockCount++;
    }

    public void unlockUi() {
        if (uiLockCount == 0) {
            return;
        }
        uiLockCount--;
    }

    /**
     * True when the host is loaded and the landscape preload has ended.
     */
    public boolean isReady() {
        return controller != null && !destroyed && HostController.getInstance().isLoaded() && !controller.isPreloading();
    }

    public long getLastTouchTime() {
        return lastTouchTime;
    }

    public MainPane getRootController() {
        return controller;
    }

    public MainPane getApp() {
        return controller;
    }

    public MomentController getMomentController() {
        return controller.getMomentController();
    }

    public MainActivity getMainActivity() {
        return (MainActivity) requireActivity();
    }

    public BackStackController getNavigator() {
        return navigator;
    }

    /**
     * Results of the system screens the storage permission wizard opens.
     */
    public PermissionResultController getAppController() {
        return appController;
    }

    /**
     * The weather loader of the location the screen shows.
     */
    public WeatherLoadManager getWeatherSettings() {
        return controller.getModel().getLocation().updater;
    }

    /**
     * The sale dialog covers the screen: the UI stays locked until it is dismissed.
     */
    public void onSaleShown() {
        lockUi();
    }

    public void onSaleDismissed() {
        unlockUi();
    }

    public ActivityResultController getActivityResults() {
        return activityResults;
    }

    public LandscapeOrganizerController getLandscapeController() {
        return landscapeController;
    }

    public LandscapeOrganizerController getLandscapeSelection() {
        return landscapeController;
    }

    /**
     * Opens landscape and comment links.
     */
    public LandscapeCardController getRouter() {
        return router;
    }

    /**
     * The hidden debug gesture on the HUD opens the debug menu in debug builds.
     */
    public void handleDebugTrigger() {
        if (controller == null || !(DebugFlags.isDebug || DebugSettings.isOn())) {
            return;
        }
        new DebugMenu(controller).show2();
    }

    /**
     * The debug test actions of the "Test" menu items.
     */
    public DebugActions getTestController() {
        return testController;
    }

    public OverflowMenuController getMenuController() {
        return menuController;
    }

    public ShareController getShareController() {
        return shareController;
    }

    public RateDialog getRateController() {
        return rateController;
    }

    public AppUpdateController getFlexibleUpdate() {
        return appUpdateController;
    }

    public GuideController getGuideController() {
        return guideController;
    }

    /** The permission requests of this screen, under the name the guides use. */
    public PermissionUiController getPermissionManager() {
        return permissions;
    }

    /** The live button was tapped: the landscape goes back to the live moment. */
    public void onLiveTapped() {
        getMomentController().skipToLive();
    }

    /** True once the fragment's view and controllers are torn down. */
    public boolean isDestroyed() {
        return destroyed;
    }

    @Nullable
    public LaunchIntentParser getLaunchParser() {
        return launchParser;
    }

    /**
     * The stored info of the location shown, null before the host is loaded.
     */
    @Nullable
    public LocationInfo getSelectedLocation() {
        if (!HostController.getInstance().isLoaded()) {
            return null;
        }
        LocationManager2 locationManager = HostController.getInstance().getModel().getLocationManager();
        String id = locationManager.resolveId(locationManager.getSelectedId());
        if (id == null) {
            return null;
        }
        return LocationInfoCollection.findById(id);
    }

    public void requestStoragePermission(PermissionResultListener listener) {
        permissions.requestPermissionsWithCallback(3, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, listener);
    }

    public void requestPermissions(String[] requestPermissions, PermissionResultListener listener) {
        permissions.requestPermissionsWithCallback(2, requestPermissions, listener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (this.permissions.hasCallback(requestCode)) {
            this.permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Opens the store page of the full version for the given source.
     */
    public void openSubscriptionFlow(int source) {
        StoreLauncher.launchStore(requireActivity(), source);
    }

    public void openAppStore() {
        StoreLauncher.openDefaultStore(requireActivity());
    }

    /**
     * In-app review where the Play store is the store, the store page otherwise.
     */
    public void openReviewOrStore() {
        if (app.config.AppRegistry.store == app.config.StoreType.PLAY_STORE) {
            new app.review.ReviewPrompter().requestReview(requireActivity());
        } else {
            openAppStore();
        }
    }

    public void rateApp() {
        rateController.show();
    }

    public void openProblemReport() {
        reportSender.sendDetailedReport();
    }

    public void openOptions() {
        lockUi();
        startActivityForResult(new Intent(requireActivity(), SettingsActivity.class), REQUEST_OPTIONS);
    }

    public void openWeatherSettings() {
        lockUi();
        startActivityForResult(new Intent(requireActivity(), WeatherSettingsActivity.class), REQUEST_WEATHER_SETTINGS);
    }

    public void openCurrentWeatherSettings() {
        lockUi();
        startActivityForResult(new Intent(requireActivity(), CurrentWeatherSettingsActivity.class), REQUEST_WEATHER_SETTINGS);
    }

    /**
     * The radar screen for the location shown, with its region: United States, Europe (the
     * special country set) or other. The tile server and its login are the remote config's
     * "radar_base_url", "radar_login" and "radar_password", api version "radar_api" (1 unless set).
     */
    public void openRadar() {
        LocationInfo info = getSelectedLocation();
        if (info == null) {
            return;
        }
        String countryId = info.getCountryId();
        LocationCategory category = LocationCategory.OTHER;
        if ("6252001".equals(countryId)) {
            category = LocationCategory.UNITED_STATES;
        } else if (CountryCodes.containsSpecialCountry(countryId)) {
            category = LocationCategory.EUROPE;
        }
        RemoteConfigController remoteConfig = HostController.getInstance().getRemoteConfig();
        // The setting yo.radar.url points the tile server at this machine (stubs/radarserver).
        String baseUrl = System.getProperty("yo.radar.url", remoteConfig.getStringValue("radar_base_url"));
        String login = remoteConfig.getStringValue("radar_login");
        String password = remoteConfig.getStringValue("radar_password");
        long api = remoteConfig.getLongValue("radar_api");
        Intent intent = RadarActivity.createIntent(requireActivity(), info.getServerInfo().getId(),
                info.getGeoInfo().getLatitude(), info.getGeoInfo().getLongitude(), category,
                baseUrl != null ? baseUrl : "", login != null ? login : "", password != null ? password : "",
                api > 0 ? (int) api : 1);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ErrorReporter.report(e);
        }
    }

    public void openLocationSearch() {
        lockUi();
        startActivityForResult(new Intent(requireActivity(), LocationPickerActivity.class), REQUEST_LOCATION_SEARCH);
    }

    /**
     * The system screen that sets this app's live wallpaper.
     */
    public void openWallpaper() {
        Intent intent = new Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
        intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT",
                new ComponentName(requireActivity().getPackageName(), "yo.wallpaper.Wallpaper"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ErrorReporter.report(e);
            Toast.makeText(getActivity(), Localization.translate("Error"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hides the status and navigation bars in immersive mode (setting "full_screen"), shows them
     * otherwise.
     */
    public void applySystemUiFlags() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        int mode = ScreenHelper.getInstance().getFullScreenMode();
        int flags = GeneralOptions.isImmersiveMode() && mode != -1 ? mode : View.SYSTEM_UI_FLAG_VISIBLE;
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Copies the landscape file into the app's storage (its content: permission ends with the
     * opening intent), then shows it for the selected location.
     */
    private void openLandscapeFile(Uri uri) {
        OpenLandscapeTask task = new OpenLandscapeTask(uri);
        task.onFinishSignal.once(e -> {
            if (destroyed) {
                return;
            }
            if (task.isSuccess()) {
                controller.selectLandscape(task.getResultUri().toString(), true);
            } else {
                Toast.makeText(getActivity(), Localization.translate("Landscape load error"), Toast.LENGTH_SHORT).show();
            }
        });
        task.start();
    }

    public void showSyviDexDialog() {
        new SyviDexDialogFragment().show(getChildFragmentManager(), "syvidex");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (activityResults.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (appController.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (landscapeController.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        switch (requestCode) {
            case REQUEST_OPTIONS:
                unlockUi();
                onOptionsResult(resultCode);
                break;
            case REQUEST_WEATHER_SETTINGS:
                unlockUi();
                if (resultCode == Activity.RESULT_FIRST_USER) {
                    showSyviDexDialog();
                }
                break;
            case 18:
                // the store's update flow, started on the activity by AppUpdateController
                appUpdateController.onUpdateComplete(resultCode);
                break;
            case REQUEST_LOCATION_SEARCH:
                unlockUi();
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String locationId = data.getStringExtra("locationId");
                    if (locationId != null && navigator != null) {
                        // The home is the back stack's root and is never recorded.
                        if (!"#home".equals(locationId)) navigator.onLocationSelect(locationId, false);
                        showPickedLocation(locationId);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the place picked in the location search, as a back stack pop shows the one before; a
     * place whose info is not loaded yet is shown once its info is downloaded.
     */
    private void showPickedLocation(String locationId) {
        LocationManager2 locations = HostController.getInstance().getModel().getLocationManager();
        String resolvedId = locations.resolveId(locationId);
        if (LocationInfoCollection.findById(resolvedId) == null) {
            LocationInfoDownloadTask download = new LocationInfoDownloadTask(new LocationPoint(resolvedId));
            download.onFinishSignal.add((EventListener<Event>) e -> {
                if (!destroyed && download.isSuccess()) showPickedLocation(locationId);
            });
            download.start();
            return;
        }
        locations.switchLocation(locationId, true);
        locations.flushPendingUpdate();
        controller.onLocationSwitched(true);
    }

    /**
     * Result codes of the settings screen: 1 full version, 5 problem report, 7 set wallpaper,
     * 9 new version, 10 rate, 11 report the weather.
     */
    private void onOptionsResult(int resultCode) {
        switch (resultCode) {
            case 1:
                StoreLauncher.openStore(requireActivity(), false);
                break;
            case 5:
                openProblemReport();
                break;
            case 7:
                openWallpaper();
                break;
            case 9:
                AppUpdateController.showUpdateDialog(this);
                break;
            case 10:
                rateApp();
                break;
            case 11:
                showSyviDexDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (controller == null) {
            return;
        }
        // A start after a stop (recorded in onStop) begins a new session.
        if (GeneralOptions.getActivityStopTimestamp() != 0L) GeneralOptions.setActivitySessionCount(GeneralOptions.getActivitySessionCount() + 1);
        controller.start();
        homeListener.onStart();
        indexingHelper.start5();
    }

    @Override
    public void onResume() {
        super.onResume();
        applySystemUiFlags();
        if (controller == null || !wasPaused) {
            return;
        }
        wasPaused = false;
        controller.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (controller == null) {
            return;
        }
        // Leaving the screen while an alarm rings snoozes it.
        alarmController.pause();
        wasPaused = true;
        controller.pause();
        analyticsTracker.flush();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (controller == null) {
            return;
        }
        indexingHelper.stop();
        homeListener.onStop();
        alarmController.stopTimers();
        controller.stop();
        // A start more than 2 minutes later returns to the home (AppBase).
        GeneralOptions.setActivityStopTimestamp(TimeUtils.now());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        // isActive() answers whether the screen is gone: the alarm's posted steps stop there.
        active = true;
        permissions.reset();
        if (controller == null) {
            return;
        }
        guideController.cancelCurrentGuide();
        menuController.detach();
        rateController.stop();
        shareController.release();
        appUpdateController.dispose();
        alarmController.dispose();
        notificationRouter.detach();
        indexingHelper.release();
        homeListener.onDestroy();
        activityResults.dispose();
        if (navigator != null) {
            navigator.dispose();
            navigator = null;
        }
        controller.dispose();
        controller = null;
    }
}
