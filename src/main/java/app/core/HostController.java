package app.core;

import android.app.Application;
import android.app.NotificationManager;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import app.alarms.DeviceUtils;
import app.config.AppRegistry;
import app.config.LandscapeManager;
import app.config2.Analytics;
import app.config2.ErrorReporter;
import app.config2.Log2;
import app.widget.WidgetHost;
import app.config2.Task2;
import app.host.HostLoadTask;
import app.landscape.LandscapeCatalog;
import app.host.LocationHostModel;
import app.location.LocationManager2;
import app.remoteconfig.FirebaseRemoteConfigProvider;
import app.remoteconfig.RemoteConfigController;
import app.settings2.DebugSettings;
import app.settings2.GeneralOptions;
import app.settings2.OptionsLoader;
import app.storage.AppGlobals;
import app.storage2.LandscapeStorage;
import app.scene.control.TimeState;
import yo.lib.model.repository.Options;

import rs.lib.mp.event.Signal;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

/**
 * The host of the process: made once by the Application, it owns the remote config, the locale
 * handler, the landscape resolver and the activity tracker, and runs HostLoadTask, which loads
 * options, runs migrations and app init and publishes the model. Screens pass one of the startup
 * gates (host, hostContext, ...) to their base activity, which waits for the load before
 * creating its content.
 */
public class HostController {
    private static final String LOG_TAG = "HostController";

    /**
     * Set by create(); the other static accessors return it.
     */
    public static HostController instance;

    /** The FileProvider that the manifest registers (shared landscapes, photos, screenshots). */
    public static final String FILE_PROVIDER_AUTHORITY = "yo.app.fileprovider";

    /**
     * A widget or screen part that follows the screen orientation; value is true for portrait.
     */
    public interface OrientationListener {
        void onOrientationChanged(boolean isPortrait);
    }

    /**
     * A widget controller that redraws on orientation change.
     */
    public interface RefreshableWidget extends OrientationListener {
    }

    public final Context context;
    public final Application application;

    /**
     * Startup gates given to the screen base activities: all wrap the same host load task.
     */
    public final HostLoadTask host;
    public final HostLoadTask hostContext;
    public final HostLoadTask mainContext;
    public final HostLoadTask activityHelper;
    public final HostLoadTask weatherCallback;
    public final HostLoadTask controller;

    /**
     * Cleared by the ongoing notification on its UPDATE broadcast, set again when the host load
     * finishes.
     */
    public boolean isInitialized;

    /**
     * The weather the main screen shows (its moment's weather) while the main screen is up, else
     * null; the visibility debug slider edits it.
     */
    public weather.CurrentWeather appSettings;

    /**
     * Dispatched with a null payload on screen on and screen off.
     */
    public final Signal screenOnActions = new Signal<>();
    public final Signal screenOffActions = new Signal<>();
    /**
     * Dispatched when work queued behind the load may run (after the load, and when work ends).
     */
    public final Signal deferredTasks = new Signal<>();
    /**
     * Dispatched when the live wallpaper is set or removed (background downloads follow it).
     */
    public final Signal deferredHomeTasks = new Signal<>();

    private final Handler handler;
    private final HostLoadTask loadTask;
    private final RemoteConfigController remoteConfig;
    private final LocaleManager configHandler = new LocaleManager();
    private final RandomLandscapeResolver resourceHolder = new RandomLandscapeResolver();
    private final ActivityStateTracker activityCallbacks = new ActivityStateTracker();
    private final DownloadScheduler schedule = new DownloadScheduler();
    private TimeState tracker;
    private WidgetHost sceneManager;
    private LocationHostModel model;
    private WeatherLoadHandler weatherLoadHandler;

    private boolean loadStarted;
    private boolean loaded;
    private boolean shuttingDown;
    private int lastOrientation;
    private int workCount;

    private final List<Task2> loadWaiters = new ArrayList<>();
    private final List<Runnable> workWaiters = new ArrayList<>();
    private final List<OrientationListener> orientationListeners = new ArrayList<>();

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                screenOnActions.dispatch(null);
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                screenOffActions.dispatch(null);
            }
        }
    };

    private HostController(Application application) {
        this.application = application;
        this.context = application.getApplicationContext();
        this.handler = new Handler(Looper.getMainLooper());
        this.remoteConfig = new RemoteConfigController(new FirebaseRemoteConfigProvider());
        // The options store that the host load reads first: the file in the app's files folder,
        // loaded by the options loader.
        Options.instantiate(new File(context.getFilesDir(), "options.json").getPath())
                .setLoadTask(new OptionsLoader());
        Options.getLoading().getLoadTask().onFinishSignal.add(event -> recordInstallVersion());
        // The app-wide storage settings that the landscape storage, migrations and sharing read.
        AppGlobals.options = OptionsLoader.getPreferences();
        AppGlobals.fileProviderAuthority = FILE_PROVIDER_AUTHORITY;
        AppGlobals.landscapeStorage = new LandscapeStorage();
        // The registry's settings, remote config, random landscape and landscape resolver that
        // screens read; the map screens' factory.
        AppRegistry.options = OptionsLoader.getSettings();
        AppRegistry.remoteConfig = remoteConfig;
        AppRegistry.randomLandscapeController = resourceHolder.getRandomLandscapeScheduler();
        AppRegistry.landscapeManager = new LandscapeManager(AppRegistry.INSTANCE.getBilling());
        AppGlobals.mapFactory = new ServiceFactory().createMapFactory();
        sceneManager = new WidgetHost(context);
        // The landscape repository's load registers the native landscapes of the catalog first.
        AppRegistry.landscapeRepository.setLoadNativeLandscapeInfos(() -> {
            LandscapeCatalog.INSTANCE.registerAll();
            return Unit.INSTANCE;
        });
        this.loadTask = new HostLoadTask();
        this.host = loadTask;
        this.hostContext = loadTask;
        this.mainContext = loadTask;
        this.activityHelper = loadTask;
        this.weatherCallback = loadTask;
        this.controller = loadTask;
        this.lastOrientation = context.getResources().getConfiguration().orientation;
    }

    /**
     * On the first start (the loaded options hold no install version yet) records this build's
     * version code as the one the app was installed with, before the migrations, guides and
     * showcase checks compare with it.
     */
    private void recordInstallVersion() {
        if (GeneralOptions.getInstallVersionCode() != -1) {
            return;
        }
        Options options = Options.getWrite();
        options.enableModifications();
        GeneralOptions.setInstallVersionCode(DeviceUtils.getVersionCode(context));
        options.disableModifications();
    }

    /**
     * Called once from Application.onCreate, after AppContext is set up.
     */
    public static HostController create(Application application) {
        if (instance != null) {
            throw new IllegalStateException("HostController already created");
        }
        instance = new HostController(application);
        instance.start();
        return instance;
    }

    public static HostController getInstance() {
        if (instance == null) {
            throw new IllegalStateException("HostController not created, the Application must create it");
        }
        return instance;
    }

    public static HostController instance() {
        return getInstance();
    }

    public static HostController geti() {
        return getInstance();
    }

    public static HostController get() {
        return getInstance();
    }

    private void start() {
        Log2.info(LOG_TAG, "start");
        Analytics.setTracker(new FirebaseAnalyticsTracker());
        CrashlyticsLogger crashLogger = new CrashlyticsLogger();
        ErrorReporter.setReportHandler((e, keys) -> {
            for (Map.Entry<String, String> entry : keys.entrySet()) {
                crashLogger.putString(entry.getKey(), entry.getValue());
            }
            crashLogger.reportError(e);
            return Unit.INSTANCE;
        });
        application.registerActivityLifecycleCallbacks(activityCallbacks);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(screenReceiver, filter);
        }
        schedule.subscribe();
        // The registry's init task, run by the host load, waits for what this starts.
        AppRegistry.initialize();
        loadTask.onFinishSignal.add(new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                onLoadFinish();
            }
        });
    }

    /**
     * Starts the host load unless it has started; returns the load task.
     */
    public HostLoadTask loadModel() {
        if (!loadStarted) {
            loadStarted = true;
            Log2.info(LOG_TAG, "loadModel: start");
            loadTask.start();
        }
        return loadTask;
    }

    private void onLoadFinish() {
        if (loadTask.isCancelled()) {
            return;
        }
        if (!loadTask.isSuccess()) {
            ErrorReporter.report(new IllegalStateException("Host load failed: " + loadTask.getError()));
            return;
        }
        Log2.info(LOG_TAG, "host loaded");
        // The servers and the client id that the load saved, for the requests from now on.
        loadTask.getModel().configureServer();
        loaded = true;
        isInitialized = true;
        // The geo location monitor gets the location service that the debug setting names.
        getLocationManager().getGeoLocationMonitor().setLocationService(
                new ServiceFactory().createMapProvider(context, DebugSettings.getLocationService()));
        remoteConfig.start();
        // Reads each weather answer: server time, location digests (a changed one downloads the
        // location info again), the home's providers.
        weatherLoadHandler = new WeatherLoadHandler();
        resourceHolder.startScheduler();
        sceneManager.start();
        List<Task2> waiters = new ArrayList<>(loadWaiters);
        loadWaiters.clear();
        for (Task2 r : waiters) {
            r.run();
        }
        deferredTasks.dispatch(null);
        app.notification.HostNotifications.startNotifications(this);
        // The background weather downloads of the widgets, notification and wallpaper start here.
        app.host.download.DownloadSchedulerHost.getAlarmController(this);
    }

    /**
     * Runs r once the host is loaded: at once when it is, else after the load (which is started).
     */
    public void loadModelWith(Task2 r) {
        if (loaded) {
            r.run();
            return;
        }
        loadWaiters.add(r);
        loadModel();
    }

    public void requestLoad(Task2 r) {
        loadModelWith(r);
    }

    public void whenLoaded(Runnable r) {
        loadModelWith(r::run);
    }

    /**
     * Marks background work as running; whenWorkFinished callbacks run when the count drops to 0.
     */
    public void beginWork() {
        workCount++;
    }

    public void endWork() {
        if (workCount == 0) {
            throw new IllegalStateException("endWork() without beginWork()");
        }
        workCount--;
        if (workCount == 0) {
            runWorkWaiters();
        }
    }

    /**
     * Runs r on the main thread once no background work is running.
     */
    public void whenWorkFinished(Runnable r) {
        workWaiters.add(r);
        if (workCount == 0) {
            handler.post(this::runWorkWaiters);
        }
    }

    private void runWorkWaiters() {
        if (workCount != 0) {
            return;
        }
        List<Runnable> waiters = new ArrayList<>(workWaiters);
        workWaiters.clear();
        for (Runnable r : waiters) {
            r.run();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * True while none of the app's activities is in the foreground (resumed).
     */
    public boolean isPaused() {
        return activityCallbacks.state != ActivityStateTracker.STATE_FOREGROUND;
    }

    public boolean isShuttingDown() {
        return shuttingDown;
    }

    /**
     * Called by the Application when the process is about to end.
     */
    public void shutdown() {
        shuttingDown = true;
        if (weatherLoadHandler != null) weatherLoadHandler.dispose();
        try {
            context.unregisterReceiver(screenReceiver);
        } catch (IllegalArgumentException e) {
            // never registered
        }
    }

    public Context getContext() {
        return context;
    }

    public Handler getHandler() {
        return handler;
    }

    public HostLoadTask getHost() {
        return host;
    }

    public LocationHostModel getModel() {
        if (model == null) {
            throw new IllegalStateException("Host model is not loaded yet");
        }
        return model;
    }

    /**
     * Set by HostLoadTask when the model is initialized.
     */
    public void setModel(LocationHostModel model) {
        this.model = model;
    }

    public LocationManager2 getLocationManager() {
        return AppRegistry.INSTANCE.getBilling();
    }

    public LocationHostModel getLocationModel() {
        return getModel();
    }

    public LocationHostModel getLocationController() {
        return getModel();
    }

    public RemoteConfigController getSettingsStore() {
        return remoteConfig;
    }

    public RemoteConfigController getRemoteConfig() {
        return remoteConfig;
    }

    public RemoteConfigController getRemoteConfigController() {
        return remoteConfig;
    }

    public LocaleManager getConfigHandler() {
        return configHandler;
    }

    public RandomLandscapeResolver getResourceHolder() {
        return resourceHolder;
    }

    public RandomLandscapeResolver getLandscapeResolver() {
        return resourceHolder;
    }

    public RandomLandscapeResolver getLandscapeManager() {
        return resourceHolder;
    }

    /**
     * The landscapes chosen for the locations.
     */
    public RandomLandscapeResolver getLocationLandscapes() {
        return resourceHolder;
    }

    public ActivityStateTracker getActivityCallbacks() {
        return activityCallbacks;
    }

    public DownloadScheduler getSchedule() {
        return schedule;
    }

    /**
     * The system widgets' controllers; started (widgets restored) when the host is loaded.
     */
    public WidgetHost getSceneManager() {
        return sceneManager;
    }

    public WidgetHost getWidgetController() {
        return sceneManager;
    }

    /**
     * The moment shown by widgets and notification; made on first use, after the model loads.
     */
    public TimeState getTracker() {
        if (tracker == null) {
            tracker = new TimeState();
        }
        return tracker;
    }

    public void addListener(OrientationListener listener) {
        if (!orientationListeners.contains(listener)) {
            orientationListeners.add(listener);
        }
    }

    public void removeListener(OrientationListener listener) {
        orientationListeners.remove(listener);
    }

    /**
     * Called by the Application; orientation listeners hear only real orientation changes.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        configHandler.onConfigurationChanged(newConfig);
        if (newConfig.orientation == lastOrientation) {
            return;
        }
        lastOrientation = newConfig.orientation;
        boolean isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        List<OrientationListener> listeners = new ArrayList<>(orientationListeners);
        for (OrientationListener l : listeners) {
            l.onOrientationChanged(isPortrait);
        }
    }

    /**
     * True when this app's live wallpaper is the current system wallpaper.
     */
    public boolean isWallpaperInstalled() {
        WallpaperInfo info;
        try {
            info = WallpaperManager.getInstance(context).getWallpaperInfo();
        } catch (RuntimeException e) {
            ErrorReporter.report(e);
            return false;
        }
        return info != null && context.getPackageName().equals(info.getPackageName());
    }

    /**
     * The live wallpaper keeps the host working in the background.
     */
    public boolean hasActiveWork() {
        return isWallpaperInstalled();
    }

    /**
     * True when one of this app's notifications (the ongoing temperature one) is in the status bar.
     */
    public boolean isNotificationShown() {
        if (Build.VERSION.SDK_INT < 23) {
            return false;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return false;
        }
        for (StatusBarNotification n : manager.getActiveNotifications()) {
            if ((n.getNotification().flags & android.app.Notification.FLAG_ONGOING_EVENT) != 0) {
                return true;
            }
        }
        return false;
    }
}
