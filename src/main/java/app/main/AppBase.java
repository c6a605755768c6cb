/*
 * Runs the launch and lifecycle of the app's main GL screen. One preload task group holds host
 * readiness, location resolution, GL surface creation, the UI atlas and the first landscape load.
 * When the group finishes, the landscape is shown and the launch flow runs. Work alternates
 * between the main thread (location manager, signals, progress page) and the GL thread taken from
 * the surface view, and most posted steps check myIsDisposing so callbacks arriving after dispose
 * do nothing. After launch, lifecycle calls pause or resume content, and location or landscape
 * changes go through refreshLandscape, atomicSelectLocation and openLandscape, each of which
 * replaces any pending task of its kind.
 */
package app.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.GoogleApiAvailability;

import app.ads.AdConsent;
import app.ads.GdprFactory;
import app.ads.PsiLoadTask;
import app.adsupport.AdSupport;
import app.alarms.DeviceUtils;
import app.backstack.LaunchIntentParser;
import app.backstack.MainFragment;
import app.backstack.NotificationExtras;
import core.AppContext;
import app.device.DeviceInfo;
import app.config2.Log2;
import app.bitmap.BitmapManager;
import app.config2.AppAnalytics;
import app.config2.DebugFlags;
import app.config2.DensityBuckets;
import app.config2.ErrorReporter;
import app.config2.GlDiagnostics;
import app.config2.Runnable2;
import app.constants.ScreenshotManager;
import app.core.HostController;
import app.core.RandomLandscapeResolver;
import app.core.RandomLandscapeScheduler;
import app.core.UiAtlasLoader;
import app.datetime.PeriodicTimer;
import app.datetime.TimeUtils;
import app.device2.Assertions;
import app.device2.MemoryFormatter;
import app.dialog.DialogController;
import app.features.LandscapeFeatures;
import app.font.TextureFontManager;
import app.game.GameController;
import app.ocean.PromoController;
import app.gdpr.GdprConsent;
import app.host2.WidgetFonts;
import app.host2.WidgetHost;
import app.landscape3.UiThemeBuilder;
import app.landscape4.LandscapeContext;
import app.landscape7.AppGlSurfaceView;
import landscape.LandscapeIds;
import app.config.AppRegistry;
import app.config.TrialState;
import app.location.GeoLocationMonitor;
import app.location.LocationChange;
import app.location.LocationController;
import app.location.LocationIdHolder;
import app.location.LocationIds;
import app.location.LocationIds2;
import app.location.LocationInfo;
import app.location.LocationInfoCollection;
import app.location.LocationInfoDownloadTask;
import app.location.LocationManager2;
import app.location.LocationPoint;
import app.location.LocationRequestTask;
import app.assets.AssetManager2;
import app.location.Location2;
import app.model.RenderState;
import app.moment.MomentController;
import app.remoteconfig.RemoteConfigController;
import app.runtime.RuntimeFlags;
import app.scene.control.SelectLocationTask;
import app.scene.control.TiltController;
import app.settings2.DebugSettings;
import app.settings2.GeneralOptions;
import app.settings2.PsiTimestamps;
import rs.lib.mp.event.Signal;
import thread.ThreadController;
import app.threads.ThreadChecks;
import app.timeline.CurrentWeatherCache;
import app.weather.ForecastWeather;
import app.timeline.WeatherLoadManager;
import app.ui.StageController;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import permissions.PermissionList;
import permissions.PermissionResultListener;

import render.GlInfo;
import render.GlRenderer;

import rs.lib.android.bitmap.RsBitmap;
import rs.lib.mp.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.ValueEvent;
import rs.lib.mp.pixi.BaseTextureTask;
import rs.lib.mp.pixi.TextureAtlas;
import rs.lib.mp.pixi.TextureAtlasLoadTask;
import rs.lib.task2.CallbackTask;
import rs.lib.task2.CompositeTask;
import rs.lib.task2.Task2;
import rs.lib.task2.TaskEvent;
import rs.lib.task2.TaskGroup;
import app.config2.ThreadRegistry;
import app.timeline.WeatherUpdater;
import rs.lib.mp.time.Moment;

import sound.SoundPlayer;

import yo.app.view.ads.BannerController;
import yo.app.view.ads.InterstitialController;
import yo.app.view.ads.NativeInterstitialController;
import yo.app.view.ads.NativeSplashAdController;
import yo.lib.gl.stage.LandscapeHost;
import yo.lib.gl.stage.OpenLandscapeTask;
import yo.lib.gl.stage.YoGLSurfaceView;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.gl.ui.screen.wait.ProgressWaitPage;
import yo.lib.gl.ui.screen.wait.WaitScreen;
import yo.lib.model.repository.Options;
import yo.lib.mp.gl.core.CoreGlView;
import yo.lib.mp.gl.landscape.core.Landscape;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection;

/**
 * Subclasses implement onContentInit, onRoleChanged and the two permission requests, and may
 * override onPreloadStarting and onViewAttached. beginPreload starts the whole launch; start,
 * stop, resume and pause mirror the host fragment's lifecycle and are only partly acted on while
 * myIsPreloading is true.
 */
@SuppressLint("RtlHardcoded")
public abstract class AppBase {
    public static boolean debugEnabled;
    public static boolean devMode;
    protected Fragment fragment;
    private RenderState myModel;
    private StageController myGlHost;
    private ViewGroup myContainer;
    /**
     * Root preload group, created in startPreload. It is null again once afterPreload or dispose
     * has run, so its presence means the launch is still in progress.
     */
    private TaskGroup myPreloadTask;
    /**
     * GL-side part of the preload, created when the surface exists. loadLandscape joins it while
     * it is unfinished, so the first landscape load holds back the preload finish.
     */
    private TaskGroup myGlPreloadTask;
    /**
     * Concrete landscape id chosen by startLandscapeLoad. loadPreloadLandscape requires it to be
     * set.
     */
    private String myPreloadLandscapeId;
    public TextureAtlasLoadTask tutorialTask;
    private Task2 gdprTask;
    private boolean myPsiRequested;
    private UiAtlasLoader uiPreloadTask;
    /**
     * Finished by onHostLoaded, so the preload group cannot complete before HostController has
     * loaded and onHostReady has run.
     */
    private CallbackTask myHostReadyTask;
    /**
     * Recreated by each startLandscapeLoad and finished on the main thread when that landscape
     * load ends, whether or not the load succeeded.
     */
    private CallbackTask myLandscapeWatcherTask;
    private CallbackTask firstLocationPermissionTask;
    /**
     * Finished by loadPreloadLandscape after the landscape load has been queued, which keeps
     * myGlPreloadTask open until a location is known.
     */
    private CallbackTask locationKnownTask;
    private Task2 mySurfaceCreatedTask;
    /**
     * Location id being launched for. It is set by startLandscapeLoad and read by the progress
     * page and by onGlLocationKnown.
     */
    private String myLocationId;
    private GameController myPromoController;
    private PromoController videoCaptureController;
    private TiltController myTiltController;
    private ScreenshotManager screenshotManager;
    private DialogController myDialogController;
    /**
     * Set once onHostReady has run. pause and resume use it to decide whether the geo location
     * monitor may be touched.
     */
    private boolean myIsHostReady;
    private LandscapeLoadTask landscapeLoadTask;
    private OpenLandscapeTask openLandscapeTask;
    private Runnable refreshRunnable;
    /**
     * The single select-location task in flight. A new select cancels the old one, and the finish
     * listener clears this field only when the finishing task is still the current one.
     */
    private SelectLocationTask myCurrentSelectTask;
    private PeriodicTimer myTickTimer;
    private PeriodicTimer myResetHomeTimer;
    private SoundPlayer mySoundPlayer;
    private GdprConsent myGdprConsent;
    private BannerController bannerController;
    private InterstitialController interstitialController;
    private NativeInterstitialController nativeInterstitialController;

    /**
     * Starts banner ads once the GDPR consent task ends, whatever its outcome. The start time is
     * logged in seconds: a task started 2500 ms earlier logs 2.5.
     */
    private Task2.FinishCallback gdprFinishListener = new Task2.FinishCallback() {
        @Override
        public void onFinish(TaskEvent event) {
            if (myGdprConsent == null) {
                return;
            }
            Log2.log("gdprTaskSec=" + (TimeUtils.now() - gdprTask.getStartMs()) / 1000.0F);
            startBannerAds();
        }
    };

    /**
     * Runs when the root preload group finishes. A cancelled group or a disposing app stops here;
     * otherwise afterPreload is posted to the GL thread.
     */
    private Task2.FinishCallback preloadFinishListener = new Task2.FinishCallback() {
        private void afterPreloadIfAlive() {
            if (myIsDisposing) {
                return;
            }
            afterPreload();
        }

        @Override
        public void onFinish(TaskEvent event) {
            if (debugEnabled) {
                Log2.log("App.onPreloadFinish()");
            }
            if (event.getTask().isCancelled()) {
                if (debugEnabled) {
                    Log2.log("App.onPreloadFinish(), cancelled");
                }
                return;
            }
            if (myIsDisposing) {
                return;
            }
            // uiPreloadTask is nulled by setupUiFonts on success, so reaching this test with a
            // loader that has no atlas means the UI atlas load failed.
            if (uiPreloadTask != null && uiPreloadTask.getAtlasTask() != null && uiPreloadTask.getAtlasTask().getAtlas() == null) {
                RsError error = uiPreloadTask.getAtlasTask().getError();
                // Out-of-memory during the atlas load is rethrown as the original
                // OutOfMemoryError, with the source and density bucket name attached to the error
                // report.
                if ("outOfMemory".equals(error.getKind())) {
                    ErrorReporter.setString("source", "UiAtlas load error");
                    ErrorReporter.setString("uiDpiId", DensityBuckets.INSTANCE.getNames()[DeviceInfo.dpiId]);
                    throw (OutOfMemoryError) error.getCause();
                }
                // For any other atlas failure, preloadError is filled and onLocationKnownSignal is
                // dispatched so listeners can see it. afterPreload is then never run for this
                // launch.
                preloadError = new RsError("error", "" + uiPreloadTask.dpiId);
                preloadError.setDetails("uiAtlas load error, error=" + error + ", dpiId=" + uiPreloadTask.dpiId);
                onLocationKnownSignal.dispatch(null);
                return;
            }
            getThreadController().post(() -> afterPreloadIfAlive());
        }
    };

    /**
     * Runs on the GL thread when the surface is first created. It builds the GL preload group, the
     * render model and the UI atlas loader, and may start the landscape load.
     */
    private EventListener<Event> surfaceCreatedListener = new EventListener<Event>() {
        private Unit completeSurfaceCreatedTask() {
            // Finishing is enqueued on the main thread, so the surface task ends only after this
            // handler has added its own subtasks to the preload group.
            if (mySurfaceCreatedTask == null) {
                Log2.warn("App.onGLSurfaceCreated() called for the second time");
                return null;
            }
            if (myIsDisposing) {
                return null;
            }
            mySurfaceCreatedTask.done();
            mySurfaceCreatedTask = null;
            return null;
        }

        @Override
        public void onEvent(Event event) {
            if (debugEnabled) {
                Log2.log("App.onGLSurfaceCreated()");
            }
            glInfo = GlInfo.getRendererInfo();
            GlDiagnostics.setRendererInfo(glInfo);
            // The listener removes itself so later surface re-creations do not rebuild the model.
            // A second creation would also hit the model check below.
            myGlHost.surfaceView.onSurfaceCreated.removeListener(this);
            myGlPreloadTask = new TaskGroup();
            myGlPreloadTask.setName("App.myGlPreloadTask");
            locationKnownTask = new CallbackTask();
            locationKnownTask.setName("App.myLocationKnownTask");
            myGlPreloadTask.add(locationKnownTask);
            // locationKnownTask is started at once and stays open until loadPreloadLandscape marks
            // it done.
            locationKnownTask.start();
            // Nesting the GL group inside the root group makes the launch wait for textures, the
            // UI atlas and the landscape as well as for the main-thread steps.
            myPreloadTask.add(myGlPreloadTask);
            if (mySurfaceCreatedTask == null) {
                Log2.warn("App.onGLSurfaceCreated() called for the second time");
                return;
            }
            if (myModel != null) {
                throw new RuntimeException("myModel is already created");
            }
            myModel = new RenderState(appId);
            // The day model (RenderState's moment model) takes its weather from the host's
            // location model it is built on, so no weather or options store is handed to it here.
            myModel.setActive(true);
            // The host shares the moment model's weather object as its app settings; dispose
            // resets it to null.
            HostController.getInstance().appSettings = myModel.getMomentModel().weather;
            // The density bucket is computed here, stored in DeviceInfo.dpiId, and set on the UI
            // manager before initStage builds the stage.
            myGlHost.getStage().getUiManager().setMode(DeviceInfo.dpiId = DeviceInfo.computeDpiId(context));
            myGlHost.initStage();
            uiPreloadTask = createUiPreloadTask();
            uiPreloadTask.onFinishCallback = uiPreloadFinishListener;
            // The UI atlas loader runs as a successive subtask of the GL group, and its finish
            // callback installs the fonts.
            myGlPreloadTask.add(uiPreloadTask, true, "successive");
            myGlHost.getStage().setBackgroundColor(1146545);
            // Location and surface arrive in either order. If startLandscapeLoad has already run,
            // the location is known now; otherwise startLandscapeLoad posts onGlLocationKnown once
            // it sees the surface.
            if (myLocationId != null) {
                onGlLocationKnown();
            }
            AppContext.getInstance().getMainThreadController().enqueue(() -> completeSurfaceCreatedTask());
        }
    };

    private Runnable interstitialClosedRunnable;
    private EventListener<Event> locationInfoDownloadListener;
    EventListener<Event> autoDetectListener;
    EventListener<Event> ipLocationListener;
    private Task2.FinishCallback uiPreloadFinishListener;
    private EventListener<Event> locationChangeListener;
    private EventListener<Event> optionsChangeListener;
    private WaitScreen.FinishCallback waitFadeListener;
    private EventListener<Event> trialStateListener;
    private Task2.FinishCallback landscapeSelectListener;
    private final EventListener<Event> randomLandscapeListener;
    private EventListener<Event> shakeListener;
    private EventListener<Event> tickListener;
    private EventListener<Event> resetHomeListener;
    public Signal onHomeSignal;
    public Signal onHostReadySignal;
    public Signal onLandscapeReadySignal;
    public Signal onLocationKnownSignal;
    public Signal onStartSignal;
    public Signal onStopSignal;
    public Signal onResumeSignal;
    public Signal onPauseSignal;
    public Signal onNativeWindowOpenSignal;
    public Signal onNativeWindowClosedSignal;
    public Signal onExtraSignal;
    public Signal onUserResetSignal;
    public Signal onUiSignal;
    /**
     * Dispatched when dispose() starts, before anything is released.
     */
    public final Signal onDisposeSignal = new Signal<>();
    /**
     * Parsed launch intent values: location id, whether an interstitial may show, and an optional
     * date and time to open at.
     */
    public LaunchIntentParser launchParams;
    /**
     * Filled only when the UI atlas fails to load; null otherwise.
     */
    public RsError preloadError;
    /**
     * Screen role, 1 by default. Role 1 gets interstitials and the open-dialog check, role 2 is
     * switched to the home location at host ready, role 3 may fall back to IP location detection,
     * and roles 2 and 3 get no parallax.
     */
    private int appRole;
    private boolean myLaunched;
    private boolean myIsDisposing;
    private boolean myIsPreloading;
    private boolean locationKnown;
    protected boolean myIsStopped;
    protected boolean myIsPaused;
    protected int myNativeWindowCounter;
    /**
     * True while the first location is still being detected. start() then does not restart the
     * launch-stuck timer, so a slow permission dialog or detection is not reported as a stuck
     * launch.
     */
    private boolean myFirstLocationMissing;
    /**
     * Epoch time until which weather refresh is held back after a notification launch, or -1 when
     * there is none.
     */
    private long myResetTimeoutAt;
    public Signal onResetToHomeSignal;

    /**
     * Refreshes what the screen shows when its fragment asks (resume, a new launch intent).
     */
    protected final PageRefresher pageRefresher = new PageRefresher();
    public String glInfo;
    private final String appId;
    private PeriodicTimer myLaunchStuckTimer;
    protected Context context;

    /**
     * After launch: the weather of the shown location when stale, then the landscape picked for it.
     */
    protected class PageRefresher {
        /**
         * Does nothing before the launch flow has run or after dispose, since the model and
         * landscape may not exist then.
         */
        public void refresh() {
            if (myIsDisposing || !myLaunched) {
                return;
            }
            refreshWeatherIfStale();
            refreshLandscape(false);
        }
    }

    /**
     * All listeners are created here, before any task exists. The launch-stuck timer starts at
     * once and is stopped by finishPreloadCleanup or dispose, and paused in stop.
     */
    public AppBase(Context context, String appId) {
        interstitialClosedRunnable = () -> onInterstitialClosed();
        locationInfoDownloadListener = new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                // Downloads info for a launch-intent location that was not stored locally. On
                // success that location is selected and loaded; on failure or cancel the launch
                // goes on with the home id.
                LocationInfoDownloadTask task = (LocationInfoDownloadTask) ((TaskEvent) event).getTask();
                LocationManager2 locationManager = HostController.getInstance().getLocationModel().getLocationManager();
                task.onFinishSignal.remove(this);
                if (!task.isCancelled() && task.getError() == null) {
                    String id = task.getLocation().getId();
                    locationManager.selectLocation(id);
                    startLandscapeLoad(id);
                    return;
                }
                String homeId = locationManager.getHomeId();
                startLandscapeLoad(homeId);
            }
        };
        autoDetectListener = event -> onGeoAutoDetectFinish(event);
        ipLocationListener = event -> onIpLocationDetected(event);
        uiPreloadFinishListener = event -> onUiPreloadFinish(event);
        locationChangeListener = new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                if (myIsDisposing) {
                    return;
                }
                app.location.PendingUpdates change = (app.location.PendingUpdates) ((ValueEvent) event).getValue();
                // Only switches of the selected or home location trigger a refresh. While a select
                // task of this screen is running, its own finish listener already drives the
                // change.
                if ((change.switchedChanged || change.homeChanged) && myCurrentSelectTask == null) {
                    AppContext.getInstance().getMainThreadController().post(new Runnable2() {
                        @Override
                        public void run() {
                            if (myIsDisposing) {
                                return;
                            }
                            refreshLandscape(false);
                        }
                    });
                }
            }
        };
        optionsChangeListener = event -> onOptionsChange(event);
        waitFadeListener = normal -> onWaitFadeDone(normal);
        trialStateListener = new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                if (myIsDisposing) {
                    return;
                }
                onTrialStateChange();
            }
        };
        landscapeSelectListener = new Task2.FinishCallback() {
            @Override
            public void onFinish(TaskEvent event) {
                SelectLocationTask task = (SelectLocationTask) event.getTask();
                if (task == myCurrentSelectTask) {
                    myCurrentSelectTask = null;
                }
                // On success the location manager is updated on the main thread. "#home" is
                // selected with the home flag so the switch is recorded as a return to home.
                if (!task.isCancelled() && task.getError() == null) {
                    getThreadController().getTimer().requestApply();
                    String locationId = LocationIds2.normalizeIdOrNull(task.getAbstractId());
                    AppContext.getInstance().getMainThreadController().execute(new Function0<Unit>() {
                        @Override
                        public Unit invoke() {
                            LocationManager2 locationManager = HostController.getInstance().getLocationModel().getLocationManager();
                            boolean isHome = "#home".equals(locationId);
                            locationManager.select(locationId, isHome);
                            locationManager.apply();
                            return null;
                        }
                    });
                }
            }
        };
        randomLandscapeListener = new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                Log2.log("onRandomLandscapeChange(), currentId=" + HostController.getInstance().getLandscapeResolver().getRandomScheduler().getCurrentId());
                refreshLandscape(false);
            }
        };
        shakeListener = event -> onShake(event);
        // Ticks the moment once a minute on the GL thread. The tick is dropped when no surface
        // exists, because there is no GL thread controller to post to.
        tickListener = new EventListener<Event>() {
            private void tickMoment() {
                myModel.getDayModel().momentController.tick();
            }

            @Override
            public void onEvent(Event event) {
                if (!isSurfaceReady()) {
                    return;
                }
                getThreadController().post(() -> tickMoment());
            }
        };
        // The reset signal is dispatched even without a surface; the actual switch to "#home"
        // needs the GL thread.
        resetHomeListener = new EventListener<Event>() {
            private void resetToHome() {
                atomicSelectLocation("#home", false);
            }

            @Override
            public void onEvent(Event event) {
                Log2.log("onResetToHomeTick");
                onResetToHomeSignal.dispatch(null);
                if (!isSurfaceReady()) {
                    return;
                }
                getThreadController().post(() -> resetToHome());
            }
        };
        new EventListener<Event>() {
            private void invalidateView() {
                getGlHost().getLandscapeController().getLandscapeHost().invalidate();
            }

            @Override
            public void onEvent(Event event) {
                if (myIsDisposing) {
                    return;
                }
                getThreadController().post(() -> invalidateView());
            }
        };
        onHomeSignal = new Signal<>();
        onHostReadySignal = new Signal<>();
        onLandscapeReadySignal = new Signal<>();
        onLocationKnownSignal = new Signal<>();
        onStartSignal = new Signal<>();
        onStopSignal = new Signal<>();
        onResumeSignal = new Signal<>();
        onPauseSignal = new Signal<>();
        onNativeWindowOpenSignal = new Signal<>();
        onNativeWindowClosedSignal = new Signal<>();
        onExtraSignal = new Signal<>();
        onUserResetSignal = new Signal<>();
        onUiSignal = new Signal<>();
        launchParams = new LaunchIntentParser();
        preloadError = null;
        appRole = 1;
        myLaunched = false;
        myIsDisposing = false;
        myIsPreloading = false;
        locationKnown = false;
        myIsStopped = true;
        myIsPaused = true;
        myNativeWindowCounter = 0;
        myFirstLocationMissing = false;
        myResetTimeoutAt = -1L;
        onResetToHomeSignal = new Signal<>();
        glInfo = null;
        this.appId = appId;
        // reports a launch that did not finish within a minute
        (myLaunchStuckTimer = new PeriodicTimer(60000L, 1)).onTick.add(new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                myLaunchStuckTimer.onTick.remove(this);
                String manufacturer = Build.MANUFACTURER;
                String model = Build.MODEL;
                // The stuck-launch report is skipped for two specific devices and in debug builds.
                // It carries the session count and the state of the GL preload group.
                if (!"TrendMicro".equals(manufacturer) && !"vivo X9".equals(model) && !DebugFlags.isDebug) {
                    ErrorReporter.setInt("activity session count", (int) GeneralOptions.getActivitySessionCount());
                    ErrorReporter.setString("myGlPreloadTask", myGlPreloadTask != null ? myGlPreloadTask.toString() : "null");
                    ErrorReporter.report(new IllegalStateException("Launch stuck"));
                }
            }
        });
        myLaunchStuckTimer.start();
        this.context = context;
        System.currentTimeMillis();
    }

    private void invalidateView() {
        if (myIsDisposing) {
            return;
        }
        getGlHost().getLandscapeController().getLandscapeHost().invalidate();
    }

    private void onDebugLaunch() {
    }

    private void onGlLocationKnownIfAlive() {
        if (myIsDisposing) {
            return;
        }
        onGlLocationKnown();
    }

    /**
     * Returns true when a full-screen ad must not show now. This happens when splash ads are
     * disabled, when role 1 has a dialog open, or, outside native mode, within
     * psi_buy_unlimited_timeout_sec of the last buy-unlimited offer. Example: timeout 600 and an
     * offer 300000 ms ago gives 300000 < 600000, so the ad is skipped.
     */
    private boolean shouldSkipInterstitial() {
        if (DebugSettings.isSplashAdsDisabled()) {
            return true;
        }
        if (appRole == 1 && getDialogController().getOpenDialog() != null) {
            return true;
        }
        if (!((AdConsent) AppRegistry.adOwners.consent).isNativeMode()) {
            long offerTime = PsiTimestamps.getPsiBuyUnlimitedTimestamp();
            long timeoutSec = HostController.getInstance().getRemoteConfig().getLong("psi_buy_unlimited_timeout_sec");
            if (!TimeUtils.isNaN(offerTime) && TimeUtils.now() < offerTime + timeoutSec * 1000L) {
                return true;
            }
        }
        return false;
    }

    /**
     * beginPreload reaches startPreload through three nested main-thread enqueues:
     * postStartPreload, then postStartPreloadStep, then startPreloadStep. Each hop defers it to a
     * later pass of the main queue.
     */
    private Unit startPreloadStep(ViewGroup container) {
        startPreload(container);
        return null;
    }

    /**
     * Reloads current weather only when remote config gives a max age other than -1, the record
     * has a time, and its age exceeds the max age. Example: max age 600000 and a record 900000 old
     * gives 900000 > 600000, so a load starts.
     */
    private void refreshCurrentIfStale() {
        long maxAge = HostController.getInstance().getRemoteConfig().getMaxAge("current");
        if (maxAge == -1L) {
            return;
        }
        CurrentWeatherCache current = myModel.getLocation().updater.getWeather();
        long now = TimeUtils.now();
        long updateTime = current.getRecordTime();
        if (TimeUtils.isNaN(updateTime)) {
            return;
        }
        if (maxAge >= now - updateTime) {
            return;
        }
        current.startLoadTask(false, true, false);
    }

    private Unit postStartPreloadStep(ViewGroup container) {
        AppContext.getInstance().getMainThreadController().enqueue(() -> startPreloadStep(container));
        return null;
    }

    /**
     * Same staleness rule as for current weather, using the forecast record's update time. A
     * missing record counts as NaN, so no update is requested.
     */
    private void refreshForecastIfStale() {
        long maxAge = HostController.getInstance().getRemoteConfig().getMaxAge("forecast");
        if (maxAge == -1L) {
            return;
        }
        app.timeline.ForecastWeather forecast = myModel.getLocation().updater.getForecast();
        long now = TimeUtils.now();
        long updateTime = forecast.getRecord() != null ? forecast.getRecord().getUpdateTimeValue() : TimeUtils.NaN;
        if (TimeUtils.isNaN(updateTime)) {
            return;
        }
        if (maxAge >= now - updateTime) {
            return;
        }
        forecast.requestUpdate(true);
    }

    private Unit postStartPreload(ViewGroup container) {
        AppContext.getInstance().getMainThreadController().enqueue(() -> postStartPreloadStep(container));
        return null;
    }

    /**
     * Held back while a notification-launch reset timeout is pending (myResetTimeoutAt not -1);
     * resume clears the timeout once it has passed.
     */
    private void refreshWeatherIfStale() {
        if (myResetTimeoutAt != -1L) {
            return;
        }
        refreshCurrentIfStale();
        refreshForecastIfStale();
    }

    /**
     * Runs on the main thread. It finishes the watcher task that startLandscapeLoad added to the
     * preload group and clears the field.
     */
    private Unit completeLandscapeWatcher() {
        if (myIsDisposing) {
            return null;
        }
        myLandscapeWatcherTask.done();
        myLandscapeWatcherTask = null;
        return null;
    }

    /**
     * The landscape context is marked dirty only for a successful load the user asked for. The
     * preload watcher is released whatever the outcome.
     */
    private void onLandscapeLoaded(LandscapeContext landscapeContext, boolean changedByUser, TaskEvent event) {
        boolean success = event.getTask().isSuccess();
        landscapeContext.setDirty(changedByUser && success);
        AppContext.getInstance().getMainThreadController().enqueue(() -> completeLandscapeWatcher());
    }

    private Unit onLaunchComplete() {
        startLaunchFlow();
        return null;
    }

    /**
     * Pauses the landscape controller count times so that count later resumes, one for each
     * closeNativeWindow, are needed to run again.
     */
    private void requestPauses(int count) {
        Log2.log("requesting pause, count=" + count);
        for (int i = 0; i < count; i++) {
            myGlHost.getLandscapeController().pause();
        }
    }

    /**
     * GL-thread half of startContent: resumes the landscape and reactivates the model.
     */
    private void resumeContent() {
        if (myIsDisposing) {
            return;
        }
        myGlHost.getLandscapeController().resume();
        myModel.setActive(true);
    }

    /**
     * onHostReady must run before the host-ready task is marked done, because it adds the surface,
     * location and ad tasks to the preload group while the group still waits on this one.
     */
    private void onHostLoaded() {
        onHostReady();
        myHostReadyTask.done();
    }

    /**
     * Runs on the main thread after stopGlContent. The surface view and renderer are paused only
     * if the app is still paused by then, so a quick resume in between leaves them running.
     */
    private void pauseGlContent() {
        if (!myIsDisposing && myIsPaused) {
            getGlHost().surfaceView.onPause();
            getGlHost().getRenderer().setPaused(true);
        }
    }

    /**
     * GL-thread half of stopContent: pauses the landscape and deactivates the model, then hands
     * surface pausing back to the main thread.
     */
    private void stopGlContent() {
        if (myIsDisposing) {
            return;
        }
        if (debugEnabled) {
            Log2.log("App.stopContent(), before requestPause()");
        }
        myGlHost.getLandscapeController().pause();
        myModel.setActive(false);
        AppContext.getInstance().getMainThreadController().post(() -> pauseGlContent());
    }

    /**
     * Runs on the main thread once the model has selected myLocationId. It queues core textures
     * and the first landscape into the GL preload group, then releases locationKnownTask.
     */
    private void loadPreloadLandscape() {
        if (myModel.getLocation().getCurrentInfo() == null) {
            throw new RuntimeException("LocationInfo is null, locationId=" + myModel.getLocation().getCurrentLocationId() + ", resolvedLocationId="
                    + myModel.getLocation().getResolvedId());
        }
        CompositeTask texturesTask = CoreGlView.getThreadInstance().getCoreTexturesRepo().load(getGlHost().getRenderer());
        myGlPreloadTask.add(texturesTask);
        LandscapeContext landscapeContext = myGlHost.getLandscapeController().getLandscapeContext();
        // Parallax needs stage capability 4 and an animated landscape, and is off for roles 2 and
        // 3 and in test or demo mode.
        // The tilt controller is the landscape's parallax source (LandscapeTrialController), so
        // parallax is switched there, following the parallax option as the wallpaper does.
        myTiltController.setTiltEnabled(GeneralOptions.isParallaxEnabled()
                && getRole() != 3 && getRole() != 2 && !DebugFlags.isTestMode && !DebugFlags.isDemoMode);
        String landscapeId = myPreloadLandscapeId;
        if (landscapeId == null) {
            throw new IllegalStateException("preloadLandscapeId is null");
        }
        loadLandscape(landscapeId, false);
        locationKnownTask.done();
    }

    /**
     * Runs on the main thread after the preload has been cleaned up. It turns on shake detection,
     * marks the app launched, applies one-time upgrades, possibly shows the interstitial, then
     * refreshes the landscape and fades out the wait screen.
     */
    private void startLaunchFlow() {
        if (DebugFlags.isDebug) {
            onDebugLaunch();
        }
        if (myIsDisposing) {
            return;
        }
        myTiltController.setActive(true);
        myTiltController.shakeSignal.add(shakeListener);
        myTiltController.setSensitivity(GeneralOptions.getShakeSensitivity());
        myLaunched = true;
        // The same signal is dispatched on a UI atlas load error with preloadError set; here
        // preloadError is still null.
        onLocationKnownSignal.dispatch(null);
        refreshWeatherIfStale();
        // Installs first made with version code below 461 have all location digests discarded
        // once. A flag in GeneralOptions keeps the discard from running again.
        if (GeneralOptions.getInstallVersionCode() < 461 && !GeneralOptions.isDigestsDiscarded()) {
            GeneralOptions.setDigestsDiscarded();
            discardDigests();
        }
        // Installs below 535 get a one-time region upgrade, which discards the digests too; a
        // previous discard at 461 does not prevent this one.
        if (GeneralOptions.getInstallVersionCode() < 535 && !GeneralOptions.isRegionsUpgraded()) {
            Log2.log("Upgrading regions");
            GeneralOptions.markRegionsUpgraded();
            discardDigests();
        }
        applyShakeSettings();
        Options.getRead().onChange.add(optionsChangeListener);
        if (appRole == 1 && !DebugSettings.isSplashAdsDisabled()) {
            requireInterstitialController().start();
        }
        // The interstitial is shown only if onHostReady requested it, the screen is started and
        // resumed, and shouldSkipInterstitial finds no reason to hold it.
        if (myPsiRequested && !myIsStopped && !myIsPaused && !shouldSkipInterstitial()) {
            showInterstitialAd();
        }
        refreshLandscape(false);
        scheduleFadeOut();
    }

    /**
     * The fade passes through the GL thread and then the renderer's secondary queue. When it
     * completes, onLandscapeReadySignal is dispatched on the main thread.
     */
    private void scheduleFadeOut() {
        if (myIsDisposing) {
            return;
        }
        getThreadController().post(() -> postFadeOut());
    }

    private void startBanner() {
        (bannerController = new BannerController(this)).start();
    }

    /**
     * Applies the detected location (null when detection failed or was cancelled), logs analytics,
     * and loads the landscape for "#home". It restarts the launch-stuck timer that
     * createAutoDetectTask stopped for the permission dialog, unless the screen is stopped.
     */
    private void handleFirstLocation(LocationInfo info) {
        if (myIsDisposing) {
            return;
        }
        myFirstLocationMissing = false;
        if (!myLaunchStuckTimer.isRunning() && !myIsStopped) {
            myLaunchStuckTimer.reset();
            myLaunchStuckTimer.start();
        }
        LocationManager2 locationManager = HostController.getInstance().getLocationModel().getLocationManager();
        Log2.log("onFirstLocationKnown(), "
                + (info == null ? "info=null" : "location: " + info.getGeoInfo() + ", id=" + info.getServerInfo().getId()));
        locationManager.applyDetectedLocation(info);
        locationManager.apply();
        AppAnalytics.logEvent("on_first_location_known", null);
        AppAnalytics.logEvent(locationManager.getFixedHomeId() != null ? "geo_location_found" : "geo_location_not_found", null);
        Map<String, String> params = new HashMap<>();
        params.put("found", MemoryFormatter.formatBoolean(locationManager.getFixedHomeId() != null));
        AppAnalytics.logEvent("geo_location_result", params);
        // isGooglePlayServicesAvailable returns 0 (ConnectionResult.SUCCESS) when Play services
        // are usable. Before API 23 no runtime permission exists, so availability alone decides.
        boolean available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == 0
                && DeviceUtils.isLocationServiceAvailable(getContext());
        boolean enabled;
        if (Build.VERSION.SDK_INT >= 23) {
            enabled = available && context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0;
        } else {
            enabled = available;
        }
        Map<String, String> enabledParams = new HashMap<>();
        enabledParams.put("result", MemoryFormatter.formatBoolean(enabled));
        AppAnalytics.logEvent("geo_location_enabled", enabledParams);
        startLandscapeLoad("#home");
    }

    /**
     * Called when the home location is "#home" with no fixed home. It asks for an IP location if
     * none is stored or pending, then runs device detection; with no detection available it goes
     * on at once with no location.
     */
    private void handleFirstLocationMissing() {
        LocationManager2 locationManager = HostController.getInstance().getLocationModel().getLocationManager();
        Log2.log("onFirstLocationMissing(), locationManager.getIpLocationInfo()=" + locationManager.getIpLocationInfo());
        if (locationManager.getIpLocationInfo() == null && !locationManager.isIpLocationPending()) {
            locationManager.requestIpLocation();
        }
        myFirstLocationMissing = true;
        Task2 autoDetectTask = createLocationAutoDetectTask();
        if (autoDetectTask == null) {
            handleFirstLocation(null);
        } else {
            myPreloadTask.add(autoDetectTask, true);
        }
    }

    /**
     * Runs on the GL thread. A different target location starts a location select. The same
     * location with a select still running does nothing. Otherwise the landscape reopens when a
     * reload is pending or the normalized id being opened differs. forceRefresh is handed on as
     * the async flag of the select or open call.
     */
    private void selectLandscapeIfChanged(String locationId, String landscapeId, boolean reloadPending, boolean forceRefresh) {
        HostController.getInstance().getLocationModel().getLocationManager();
        String currentLocationId = getModel().getLocation().getCurrentLocationId();
        SelectLocationTask selectTask = myCurrentSelectTask;
        // Compares against the id of the select in flight, if any, so a refresh during a pending
        // switch does not start the same switch again.
        boolean sameLocation = Assertions.areEqual(selectTask != null ? selectTask.getAbstractId() : currentLocationId, locationId);
        if (!sameLocation) {
            atomicSelectLocation(locationId, forceRefresh);
            return;
        }
        if (myCurrentSelectTask != null) {
            return;
        }
        String currentId = getGlHost().getLandscapeController().getLandscapeHost().getLandscape().getInfo().getId();
        OpenLandscapeTask openTask = openLandscapeTask;
        String openingId = openTask != null ? openTask.getLandscapeId() : currentId;
        if (reloadPending || !Assertions.areEqual(LandscapeInfo.normalizeId(openingId), LandscapeInfo.normalizeId(landscapeId))) {
            openLandscape(landscapeId, forceRefresh);
        }
    }

    private void startBannerAds() {
        startBanner();
    }

    /**
     * Must run on the GL thread, at most once per launch. The flag is set before the dispose
     * check, so a call during dispose still uses up the single allowed call.
     */
    private void onGlLocationKnown() {
        if (locationKnown) {
            ErrorReporter.report(new IllegalStateException("glOnLocationKnown() is already called"));
            return;
        }
        locationKnown = true;
        if (myIsDisposing) {
            return;
        }
        AppContext.getInstance().getMainThreadController().execute(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                if (myIsDisposing) {
                    return null;
                }
                // The screen keeps its location's current weather up to date, as widgets and the
                // notification do for theirs; the cache's updater runs on the main thread.
                WeatherUpdater updater = myModel.getLocation().updater.weatherCache.getWeatherUpdater();
                updater.setEnabled(true);
                updater.postRunning(true);
                // Selection is asynchronous; only its callback, if not disposing, queues the
                // landscape load.
                myModel.getLocation().selectLocationWithCallback(myLocationId, new Runnable2() {
                    @Override
                    public void run() {
                        if (myIsDisposing) {
                            return;
                        }
                        loadPreloadLandscape();
                    }
                });
                return null;
            }
        });
    }

    /**
     * Runs on the main thread when HostController has loaded. It sets up consent and ads, adds the
     * GL surface view, then chooses the launch location: the intent's location, first-location
     * detection, home after a long absence, or the current home id.
     */
    private void onHostReady() {
        if (debugEnabled) {
            Log2.log("App.onHostReady()");
        }
        if (myIsDisposing) {
            return;
        }
        RemoteConfigController config = HostController.getInstance().getRemoteConfig();
        if (AppRegistry.isGdprRegion() && config.getBoolean("support_gdpr")) {
            myGdprConsent = GdprFactory.INSTANCE.create();
        }
        TrialState trialState = AppRegistry.INSTANCE.getTrialState();
        // No ads at all in trial ad-free state, test or demo mode, safe mode or on restricted
        // devices.
        if (trialState.isAdsEnabled() && !trialState.isAdFree() && !DebugFlags.isTestMode && !DebugFlags.isDemoMode
                && !RuntimeFlags.isSafeMode && !DeviceInfo.isRestricted) {
            // The interstitial is requested only for role 1, with remote config enabling it,
            // outside the first session, when the intent allows it and does not come from a
            // notification, where ads are supported and the display timeout has passed.
            if (appRole == 1 && config.isPsiEnabled() && !GeneralOptions.isFirstSession() && launchParams.getShowInterstitial()
                    && !NotificationExtras.isNotificationIntent(getActivity().getIntent()) && AdSupport.INSTANCE.isSupported()
                    && isInterstitialDue()) {
                myPsiRequested = true;
                // The ad load becomes part of the preload with a timeout converted from seconds: 5
                // becomes 5000 ms.
                long timeoutSec = config.getLong("psi_load_timeout_sec");
                PsiLoadTask psiTask = new PsiLoadTask((AdConsent) AppRegistry.adOwners.consent);
                psiTask.setName("psi");
                psiTask.timeoutMs = timeoutSec * 1000L;
                myPreloadTask.add(psiTask, true);
            }
            GdprConsent gdprConsent = myGdprConsent;
            // With consent needed, banner ads wait for the consent task through
            // gdprFinishListener; without it, banners start right away.
            if (gdprConsent != null) {
                gdprConsent.init();
                Task2 task = myGdprConsent.createTask();
                gdprTask = task;
                task.onFinishCallback = gdprFinishListener;
                task.start();
            } else {
                startBannerAds();
            }
        }
        myIsHostReady = true;
        onHostReadySignal.dispatch(null);
        if (!myIsPaused) {
            resumeLocationMonitor();
        }
        // -1 is MATCH_PARENT in both dimensions; Log2.forcedWidth and forcedHeight override a size
        // unless they are -1.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
        int width = Log2.forcedWidth;
        if (width != -1) {
            params.width = width;
        }
        int height = Log2.forcedHeight;
        if (height != -1) {
            params.height = height;
        }
        AppGlSurfaceView surfaceView = myGlHost.surfaceView;
        myContainer.addView(surfaceView, params);
        (mySurfaceCreatedTask = new CallbackTask()).setName("Surface Created");
        mySurfaceCreatedTask.start();
        surfaceView.onSurfaceCreated.add(surfaceCreatedListener);
        if (DebugFlags.isDebug) {
            surfaceView.renderer.onInputEvent(mySoundPlayer);
            surfaceView.setDebugFlags(3);
        }
        Task2 surfaceCreatedTask = mySurfaceCreatedTask;
        if (surfaceCreatedTask != null) {
            myPreloadTask.add(surfaceCreatedTask);
        }
        LocationManager2 locationManager = HostController.getInstance().getLocationModel().getLocationManager();
        String selectedId = locationManager.getHomeId();
        String locationId = "#home";
        if (selectedId != null && Assertions.areEqual(appRole, 2)) {
            locationManager.select("#home", true);
        }
        String launchLocationId = launchParams.getLocationId();
        // An intent location is selected first. Its landscape loads directly when its info is in
        // LocationInfoCollection; otherwise the info is downloaded as a preload subtask.
        if (launchLocationId != null) {
            String resolvedId = locationManager.resolveId(launchLocationId);
            boolean isHome = "#home".equals(launchParams.getLocationId());
            locationManager.select(launchParams.getLocationId(), isHome);
            locationManager.apply();
            if (LocationInfoCollection.findById(resolvedId) != null) {
                startLandscapeLoad(launchParams.getLocationId());
                return;
            }
            LocationPoint point = new LocationPoint(resolvedId);
            point.label = "app";
            Task2 downloadTask = new LocationInfoDownloadTask(point);
            downloadTask.onFinishSignal.add(locationInfoDownloadListener);
            myPreloadTask.add(downloadTask, true);
            return;
        }
        String homeId = locationManager.getHomeId();
        if ("#home".equals(homeId) && locationManager.getFixedHomeId() == null) {
            handleFirstLocationMissing();
            return;
        }
        long lastStopTime = GeneralOptions.getActivityStopTimestamp();
        // More than 120000 ms (two minutes) since the activity last stopped resets the screen to
        // home. A stop 30000 ms ago keeps the current home id; a stored stop time of 0 also keeps
        // it.
        if (lastStopTime != 0L && TimeUtils.now() - lastStopTime > 120000L) {
            locationManager.select("#home", true);
            locationManager.apply();
        } else {
            locationId = homeId;
        }
        startLandscapeLoad(locationId);
    }

    /**
     * Runs on the GL thread after the UI atlas loaded. It installs the atlas as the UI and font
     * atlas and builds the font theme. It also shows the wait screen's progress page and finally
     * signals home on the main thread.
     */
    private void setupUiFonts() {
        WaitScreen screen = getGlHost().getWaitScreenController().getWaitScreen();
        if (uiPreloadTask.isCancelled()) {
            return;
        }
        CoreGlView.getThreadInstance().uiAtlas = uiPreloadTask.getAtlas();
        TextureAtlas atlas = uiPreloadTask.getAtlas();
        ((TextureFontManager) getGlHost().getStage().getFontManager()).initFromAtlas(atlas);
        // The loader is nulled here; preloadFinishListener reads a null loader as a successful
        // atlas load.
        uiPreloadTask.detachAtlas();
        uiPreloadTask = null;
        WidgetHost uiManager = myGlHost.getStage().getUiManager();
        WidgetFonts theme = new UiThemeBuilder(uiManager);
        uiManager.setFontStyles(theme);
        screen.mediumFontStyle = theme.getMediumFontStyle();
        screen.smallFontStyle = theme.getSmallFontStyle();
        screen.temperatureFontStyle = theme.getTemperatureFontStyle();
        ProgressWaitPage progressPage = screen.requestProgressPage();
        AppContext.getInstance().getMainThreadController().execute(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                if (myIsDisposing) {
                    return null;
                }
                progressPage.selectLocation(myLocationId);
                return null;
            }
        });
        screen.setPage(progressPage);
        getGlHost().getStage().setBackgroundColor(0);
        getGlHost().getRenderer().enqueueSecondary(() -> {
            signalHomeAsync();
            return null;
        });
    }

    /**
     * A trial state change revalidates the day model and redraws the landscape on the GL thread.
     */
    private void onTrialStateChange() {
        applyUnitsSettings();
        getThreadController().post(() -> invalidateView());
    }

    /**
     * Must run while the preload group exists; strict builds fail early with the disposing state
     * in the message. Each call records the location, adds a fresh watcher task and resolves the
     * landscape to preload.
     */
    private void startLandscapeLoad(String locationId) {
        myLocationId = locationId;
        (myLandscapeWatcherTask = new CallbackTask()).setName("Load Landscape watcher");
        myLandscapeWatcherTask.setRestartAllowed(true);
        TaskGroup preloadTask = myPreloadTask;
        if (preloadTask == null && DebugFlags.isStrict) {
            throw new RuntimeException("myPreloadTask is null, myIsDisposing=" + myIsDisposing);
        }
        preloadTask.add(myLandscapeWatcherTask);
        myLandscapeWatcherTask.start();
        RandomLandscapeResolver resolver = HostController.getInstance().getLandscapeResolver();
        String landscapeId = resolver.resolveLocation(myLocationId);
        // For "#random" the scheduler prepares its next landscape before resolveAbstractId turns
        // the selected id into the one to preload.
        if ("#random".equals(landscapeId)) {
            resolver.getRandomScheduler().prepareNextLandscape();
        }
        myPreloadLandscapeId = resolver.resolveAbstractId(landscapeId);
        // Without a surface this stops here; surfaceCreatedListener later sees myLocationId and
        // calls onGlLocationKnown itself.
        if (isSurfaceReady()) {
            getThreadController().post(() -> onGlLocationKnownIfAlive());
        }
    }

    private void pauseLocationMonitor() {
        HostController.getInstance().getLocationModel().getLocationManager().getGeoLocationMonitor().pause();
    }

    private void resumeLocationMonitor() {
        HostController.getInstance().getLocationModel().getLocationManager().getGeoLocationMonitor().resume();
    }

    /**
     * Due when no display time is stored (NaN) or now is past the last display plus
     * psi_display_timeout_sec. Example: timeout 3600 and last display 3600001 ms ago makes it due.
     */
    private Boolean isInterstitialDue() {
        RemoteConfigController config = HostController.getInstance().getRemoteConfig();
        long now = TimeUtils.now();
        long timeoutSec = config.getLong("psi_display_timeout_sec");
        long lastShownTime = PsiTimestamps.getPsiDisplayTimestamp();
        return TimeUtils.isNaN(lastShownTime) || now > lastShownTime + timeoutSec * 1000L;
    }

    /**
     * The buy-unlimited time is saved before showing, so shouldSkipInterstitial blocks another ad
     * for its timeout. Only the non-native interstitial records a display time for
     * isInterstitialDue.
     */
    private void showInterstitialAd() {
        PsiTimestamps.savePsiBuyUnlimitedTimestamp();
        myPsiRequested = false;
        if (((AdConsent) AppRegistry.adOwners.consent).isNativeMode()) {
            getNativeInterstitialController().openDialog(interstitialClosedRunnable);
            return;
        }
        requireInterstitialController().showYoInterstitial(interstitialClosedRunnable);
        PsiTimestamps.savePsiDisplayTimestamp();
    }

    private Unit signalLandscapeReady() {
        if (myIsDisposing) {
            return null;
        }
        onLandscapeReadySignal.dispatch(null);
        return null;
    }

    private void resumeRendering(boolean resume) {
        if (resume) {
            myGlHost.getLandscapeController().resume();
        }
    }

    /**
     * Last GL-thread step of the preload. The launch-stuck timer stops here because the launch has
     * finished. Launch intent values of 0 mean no day or time was given and leave the moment as it
     * is.
     */
    private void finishPreloadCleanup() {
        onContentInit();
        PeriodicTimer launchStuckTimer = myLaunchStuckTimer;
        if (launchStuckTimer != null) {
            launchStuckTimer.stop();
            myLaunchStuckTimer = null;
        }
        Moment moment = myModel.getDayModel().moment;
        LaunchIntentParser params = launchParams;
        long localDay = params.getDate();
        long localTime = params.getTime();
        if (localDay != 0L) {
            moment.setLocalDay(localDay);
        }
        if (localTime != 0L) {
            moment.setLocalTime(localTime);
        }
        moment.notifyChanged();
        getModel().getLocation().changeEvent.add(locationChangeListener);
        ThreadRegistry.getInstance().getMainController().getScheduler();
        getGlHost().getStage();
        // The launch flow itself runs on the main thread after this GL step returns.
        AppContext.getInstance().getMainThreadController().enqueue(() -> onLaunchComplete());
    }

    /**
     * GL-thread target of refreshLandscape; dispose may happen between post and run.
     */
    private void applyUpdatedLandscape(String locationId, String landscapeId, boolean reloadPending, boolean forceRefresh) {
        if (myIsDisposing) {
            return;
        }
        selectLandscapeIfChanged(locationId, landscapeId, reloadPending, forceRefresh);
    }

    private void applyUnitsSettings() {
        // What the day model shows depends on the licence (trial) state, so it is all revalidated.
        getModel().getDayModel().markAllChanged();
    }

    private void postLandscapeReady() {
        AppContext.getInstance().getMainThreadController().enqueue(() -> signalLandscapeReady());
    }

    /**
     * GL-thread target of selectLandscape.
     */
    private void openLandscapeIfAlive(String landscapeId, boolean async) {
        if (myIsDisposing) {
            return;
        }
        openLandscape(landscapeId, async);
    }

    private void applyShakeSettings() {
        myTiltController.setSensitivity(GeneralOptions.getShakeSensitivity());
    }

    /**
     * Each finished open task is disposed and the slot freed, so a later openLandscape with the
     * same id starts a new task.
     */
    private void onOpenLandscapeFinish(TaskEvent event) {
        openLandscapeTask.dispose();
        openLandscapeTask = null;
    }

    /**
     * GL-thread half of beforeNativeWindowOpen; pause false only counts the window and leaves
     * rendering running.
     */
    private void pauseForNativeWindow(boolean pause) {
        if (debugEnabled) {
            Log2.log("App.beforeNativeWindowOpen(), before requestPause()");
        }
        if (myIsDisposing) {
            return;
        }
        if (pause) {
            myGlHost.getLandscapeController().pause();
        }
    }

    /**
     * Created on first use and kept until dispose.
     */
    private InterstitialController requireInterstitialController() {
        if (interstitialController == null) {
            interstitialController = new InterstitialController(this);
        }
        return interstitialController;
    }

    /**
     * Runs on the GL thread after the preload group finished. It disposes the group, stops content
     * if the screen was stopped meanwhile, and checks that the sky atlas, landscape and overcast
     * texture loaded, throwing a detailed error if any did not. It then shows the landscape.
     */
    private void afterPreload() {
        if (myIsDisposing) {
            myLaunchStuckTimer.stop();
            return;
        }
        myIsPreloading = false;
        boolean cancelled = myPreloadTask.isCancelled();
        Task2 preloadTask = myPreloadTask;
        preloadTask.onFinishCallback = null;
        preloadTask.dispose();
        myPreloadTask = null;
        if (cancelled) {
            if (debugEnabled) {
                Log2.log("App.afterPreload(), isPreloadCancelled");
            }
            return;
        }
        // start and stop skip content changes during preload, so a stop that came during the
        // preload is applied here.
        if (myIsStopped) {
            stopContent();
        }
        TextureAtlasLoadTask skyAtlasTask = CoreGlView.getThreadInstance().getCoreTexturesRepo().skyAtlasTask;
        if (skyAtlasTask.getAtlas() == null) {
            throw new RuntimeException("skyAtlas is null, task.error=" + skyAtlasTask.getError() + ", skyAtlasTask.cancelled="
                    + skyAtlasTask.isCancelled());
        }
        Landscape landscape = landscapeLoadTask.landscape;
        if (landscape.getInfo() == null) {
            throw new IllegalStateException("landscape.info is null, landscape=" + landscape
                    + ", landscape.isDisposed()=" + landscape.isDisposed() + ", landscape.isInitialised()="
                    + landscape.isInitialised());
        }
        // The landscape task must have finished; its landscape is taken over by the GL host before
        // the task is disposed.
        if (landscapeLoadTask.isRunning()) {
            throw new IllegalStateException("landscapeTask is still running");
        }
        LandscapeLoadTask loadTask = landscapeLoadTask;
        if (loadTask.landscape == null) {
            throw new RuntimeException("landscape missing, landscapeId=" + landscapeLoadTask.getLandscapeId());
        }
        loadTask.dispose();
        landscapeLoadTask = null;
        myGlHost.showLandscape(landscape);
        BaseTextureTask overcastTask = CoreGlView.getThreadInstance().getCoreTexturesRepo().overcastTextureTask;
        if (overcastTask.getTexture() == null) {
            throw new RuntimeException("Overcast texture missing, error=" + overcastTask.getError());
        }
        applyUnitsSettings();
        ((EventDispatcher) AppRegistry.INSTANCE.getTrialState().getOnChange()).add(trialStateListener);
        finishPreloadCleanup();
    }

    /**
     * Runs after dispose on the main thread. With leak checking on and the host not shutting down,
     * it logs and reports bitmaps or pixel buffers still held.
     */
    private static Unit checkLeaks() {
        if (DebugFlags.checkLeaks && !HostController.getInstance().isShuttingDown()) {
            if (BitmapManager.getHasItems()) {
                Log2.log("BitmapManager...\n" + BitmapManager.dumpKeys());
                ErrorReporter.setString("items", BitmapManager.dumpKeys());
                Log2.warn("App.dispose() Items left in BitmapManager");
            }
            if (RsBitmap.allocatedCount > 0L) {
                Log2.log("RsBitmap.keys...\n" + RsBitmap.dumpKeys());
                ErrorReporter.setString("buffers", RsBitmap.dumpKeys());
                Log2.warn("App.dispose() Pixel buffers left in memory.");
            }
        }
        return null;
    }

    private Unit signalHome() {
        if (myIsDisposing) {
            return null;
        }
        onHomeSignal.dispatch(null);
        return null;
    }

    /**
     * Called from the renderer's secondary queue; home is signalled on the main thread.
     */
    private void signalHomeAsync() {
        AppContext.getInstance().getMainThreadController().enqueue(() -> signalHome());
    }

    private void fadeOutWaitScreen() {
        if (myIsDisposing) {
            return;
        }
        getGlHost().getWaitScreenController().getWaitScreen().fadeOut(waitFadeListener);
    }

    private void postFadeOut() {
        if (myIsDisposing) {
            return;
        }
        getGlHost().getRenderer().enqueueSecondary(() -> {
            fadeOutWaitScreen();
            return null;
        });
    }

    private void onIpLocationDetected(Event event) {
        handleFirstLocation(((LocationInfoDownloadTask) ((TaskEvent) event).getTask()).getLocation());
    }

    /**
     * Fonts are installed only if the surface still exists and the atlas task succeeded; errors
     * are handled by preloadFinishListener.
     */
    private void onUiPreloadFinish(TaskEvent event) {
        Task2 task = event.getTask();
        if (!isDisposing() && isSurfaceReady() && !task.isCancelled() && task.getError() == null) {
            setupUiFonts();
        }
    }

    /**
     * Makes the screen active again: sensors on, minute timers stopped, renderer and surface
     * resumed, then landscape and model resumed on the GL thread.
     */
    private void startContent() {
        if (debugEnabled) {
            Log2.log("App.startContent()");
        }
        myTiltController.setActive(true);
        stopTickTimer();
        stopResetHomeTimer();
        getGlHost().getRenderer().setPausedState(false);
        getGlHost().surfaceView.onResume();
        getThreadController().post(() -> resumeContent());
    }

    private void onOptionsChange(Event event) {
        applyShakeSettings();
    }

    /**
     * Runs on the main thread and only once; a second call is reported and ignored. It creates the
     * GL host, controllers, timers and sound player, then the root preload group. The group starts
     * with a host-ready task finished through HostController.whenLoaded.
     */
    private void startPreload(ViewGroup container) {
        if (debugEnabled) {
            Log2.log("App.startPreload(), role=" + appRole);
        }
        if (myGlHost != null) {
            ErrorReporter.report(new IllegalStateException("startPreload() started for the second time, skipped"));
            return;
        }
        myGlHost = new StageController(this);
        myPromoController = new GameController(this);
        myTiltController = new TiltController();
        (myTickTimer = new PeriodicTimer(60000L, 1)).onTick.add(tickListener);
        (myResetHomeTimer = new PeriodicTimer(60000L, 1)).onTick.add(resetHomeListener);
        mySoundPlayer = new SoundPlayer(context, "sound");
        onPreloadStarting();
        myContainer = container;
        (myPreloadTask = new TaskGroup()).setName("MainActivity.preload task");
        (myHostReadyTask = new CallbackTask()).start();
        myPreloadTask.add(myHostReadyTask);
        HostController.getInstance().whenLoaded(() -> onHostLoaded());
        TaskGroup preloadTask = myPreloadTask;
        preloadTask.onFinishCallback = preloadFinishListener;
        preloadTask.start();
    }

    /**
     * Builds the device location detection group. When the location onboarding has not been seen
     * and the device needs a permission, a permission task comes first and the location request
     * follows it in successive mode.
     */
    private Task2 createAutoDetectTask() {
        TaskGroup group = new TaskGroup();
        group.setName("GeoLocation auto-detect composite");
        boolean permissionNeeded = !GeneralOptions.getBoolean2("pref_location_onboarding_seen", false)
                && DeviceUtils.needsLocationPermission;
        if (permissionNeeded) {
            (firstLocationPermissionTask = new CallbackTask()).setName("App.myFirstLocationPermissionTask");
            group.add(firstLocationPermissionTask);
        }
        GeoLocationMonitor monitor = HostController.getInstance().getLocationModel().getLocationManager().getGeoLocationMonitor();
        if (monitor == null) {
            throw new RuntimeException("locationMonitor is null");
        }
        monitor.resume();
        LocationRequestTask task = new LocationRequestTask(monitor);
        task.setUseCachedLocation(false);
        task.onFinishSignal.add(autoDetectListener);
        // Asks for a fresh fix without the cached location and gives up after 5000 ms;
        // autoDetectListener handles every outcome.
        task.setTimeoutMillis(5000L);
        group.add(task, false, "successive");
        if (permissionNeeded) {
            firstLocationPermissionTask.start();
            String[] permissions = PermissionList.getLocationPermissions();
            // The launch-stuck timer is stopped while the permission dialog is open;
            // handleFirstLocation restarts it.
            myLaunchStuckTimer.stop();
            requestPermissionsWith(permissions, new PermissionResultListener() {
                @Override
                public void onResult(int[] results) {
                    firstLocationPermissionTask.done();
                }
            });
        }
        return group;
    }

    private void onWaitFadeDone(boolean normal) {
        postLandscapeReady();
    }

    /**
     * Used only for role 3 when device detection is unavailable. A stored IP location is applied
     * at once and a named CallbackTask is returned in place of a download; otherwise the location
     * manager's IP task is returned, or null when it gives none.
     */
    private Task2 createIpLocationDetectTask() {
        LocationManager2 locationManager = HostController.getInstance().getLocationModel().getLocationManager();
        LocationIdHolder ipLocationInfo = locationManager.getIpLocationInfo();
        if (ipLocationInfo != null) {
            handleFirstLocation(LocationInfoCollection.findById(ipLocationInfo.getLocationId()));
            Task2 task = new CallbackTask();
            task.setName("App.createIpLocationDetectTask()");
            return task;
        }
        Task2 task = locationManager.createIpLocationTask();
        if (task == null) {
            return null;
        }
        task.onFinishSignal.add(ipLocationListener);
        return task;
    }

    private void onShakeAction() {
        isDisposing();
    }

    /**
     * Device detection needs Play services at 0 (SUCCESS) or 2 (SERVICE_VERSION_UPDATE_REQUIRED),
     * a location service and a geo monitor. Without them, role 3 falls back to IP detection and
     * other roles get null.
     */
    private Task2 createLocationAutoDetectTask() {
        AppAnalytics.logEvent("create_location_autodetect_task", null);
        GeoLocationMonitor monitor = HostController.getInstance().getLocationModel().getLocationManager().getGeoLocationMonitor();
        int googlePlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
        if (googlePlayServicesAvailable != 0 && googlePlayServicesAvailable != 2
                || !DeviceUtils.isLocationServiceAvailable(getContext()) || monitor == null) {
            if (appRole == 3) {
                return createIpLocationDetectTask();
            }
            AppAnalytics.logEvent("location_detection_unavailable", null);
            return null;
        }
        AppAnalytics.logEvent("location_detection_available", null);
        return createAutoDetectTask();
    }

    private void onShake(Event event) {
        Log2.log("onShake()");
        getThreadController().post(() -> onShakeAction());
    }

    /**
     * Turns off sensors at once and pauses the landscape and model on the GL thread.
     */
    private void stopContent() {
        if (debugEnabled) {
            Log2.log("App.stopContent()");
        }
        myTiltController.setActive(false);
        getThreadController().post(() -> stopGlContent());
    }

    /**
     * The loader needs the GL renderer, so it is built on the GL thread after the surface exists.
     */
    private UiAtlasLoader createUiPreloadTask() {
        GlRenderer renderer = getGlHost().getRenderer();
        if (renderer == null) {
            throw new RuntimeException("PixiRenderer is null");
        }
        UiAtlasLoader task = new UiAtlasLoader(renderer);
        task.setName("App.myUiPreloadTask");
        // the tutorial atlas is only needed while some tutorial is still unseen
        if (!DeviceInfo.isRestricted && (!GeneralOptions.isTimeTutorialSeen() || !GeneralOptions.isLocationTutorialSeen()
                || !GeneralOptions.isWeatherTutorialSeen() || !GeneralOptions.isLandscapeTutorialSeen()
                || !GeneralOptions.isForecastTutorialSeen() || DebugFlags.isTestMode || DebugFlags.isDemoMode
                || DebugFlags.isDebug)) {
            task.add(tutorialTask = new TextureAtlasLoadTask(renderer, "tutorial", 2));
        }
        return task;
    }

    /**
     * Closing the interstitial fades out the wait screen again, which ends with
     * onLandscapeReadySignal.
     */
    private void onInterstitialClosed() {
        scheduleFadeOut();
    }

    /**
     * Clears the stored digest of every location in LocationInfoCollection, then flushes the
     * changes.
     */
    private void discardDigests() {
        Log2.log("App.discardDigestsForAllLocations()...");
        for (Map.Entry<String, LocationInfo> entry : LocationInfoCollection.getInfoMap().entrySet()) {
            Location2 serverInfo = entry.getValue().getServerInfo();
            Log2.log("digest discarded: " + serverInfo.getId() + ", " + serverInfo.getName());
            serverInfo.clearDigest();
        }
        LocationInfoCollection.flushDeltas();
    }

    /**
     * Detection always pauses the monitor again. A cancelled request continues with no location;
     * otherwise automatic location is enabled only when location is on and fine location
     * permission is held.
     */
    private void onGeoAutoDetectFinish(Event event) {
        LocationManager2 locationManager = HostController.getInstance().getLocationModel().getLocationManager();
        locationManager.getGeoLocationMonitor().pause();
        LocationRequestTask task = (LocationRequestTask) ((TaskEvent) event).getTask();
        if (task.isCancelled()) {
            handleFirstLocation(null);
            return;
        }
        Log2.log("onGeoLocationAutoDetectFinish()");
        locationManager.setAutoLocation(DeviceUtils.isLocationEnabled(getContext())
                && DeviceUtils.hasPermission(getContext(), "android.permission.ACCESS_FINE_LOCATION"));
        handleFirstLocation(task.getLocationInfo());
    }

    /**
     * The flag is set first so every posted step and callback still pending sees the app as
     * disposing. Without a GL host the preload never started and nothing else exists to release.
     * Tasks are cancelled before controllers, the stage and the model are disposed, and context is
     * cleared last.
     */
    public void dispose() {
        if (debugEnabled) {
            Log2.log("App.dispose(), this=" + this);
        }
        myIsDisposing = true;
        onDisposeSignal.dispatch(null);
        PeriodicTimer launchStuckTimer = myLaunchStuckTimer;
        if (launchStuckTimer != null) {
            launchStuckTimer.stop();
            myLaunchStuckTimer = null;
        }
        if (myGlHost == null) {
            return;
        }
        if (isSurfaceReady()) {
            // The GL thread controller is disposed only when a surface exists; without one, no GL
            // thread controller was created.
            myGlHost.surfaceView.getThreadController().dispose(true);
        }
        Task2 preloadTask = myPreloadTask;
        if (preloadTask != null) {
            // Cancelling the group lets preloadFinishListener see a cancelled task and return.
            preloadTask.cancel();
            myPreloadTask = null;
        }
        PeriodicTimer tickTimer = myTickTimer;
        if (tickTimer != null) {
            tickTimer.onTick.remove(tickListener);
            myTickTimer.stop();
            myTickTimer = null;
            myResetHomeTimer.onTick.remove(resetHomeListener);
            myResetHomeTimer.stop();
            myResetHomeTimer = null;
        }
        Task2 selectTask = myCurrentSelectTask;
        if (selectTask != null) {
            selectTask.cancel();
            myCurrentSelectTask = null;
        }
        Task2 loadTask = landscapeLoadTask;
        if (loadTask != null) {
            loadTask.cancel();
            landscapeLoadTask = null;
        }
        Task2 openTask = openLandscapeTask;
        if (openTask != null) {
            openTask.cancel();
            openLandscapeTask = null;
        }
        GdprConsent gdprConsent = myGdprConsent;
        if (gdprConsent != null) {
            gdprConsent.dispose();
            myGdprConsent = null;
        }
        BannerController banner = bannerController;
        if (banner != null) {
            banner.dispose();
            bannerController = null;
        }
        InterstitialController interstitial = interstitialController;
        if (interstitial != null) {
            interstitial.dispose();
            interstitialController = null;
        }
        NativeSplashAdController nativeController = nativeInterstitialController;
        if (nativeController != null) {
            nativeController.dispose();
            nativeInterstitialController = null;
        }
        TiltController tiltController = myTiltController;
        if (tiltController != null) {
            tiltController.shakeSignal.removeListener(shakeListener);
            myTiltController.setActive(false);
            myTiltController = null;
        }
        ((EventDispatcher) AppRegistry.INSTANCE.getTrialState().getOnChange()).remove(trialStateListener);
        RandomLandscapeScheduler scheduler = HostController.getInstance().getLandscapeResolver().getRandomScheduler();
        if (scheduler.changeEvent.hasListener(randomLandscapeListener)) {
            scheduler.changeEvent.remove(randomLandscapeListener);
        }
        if (Options.getRead().onChange.hasListener(optionsChangeListener)) {
            Options.getRead().onChange.removeListener(optionsChangeListener);
        }
        GameController promoController = myPromoController;
        if (promoController != null) {
            promoController.dispose();
        }
        SoundPlayer soundPlayer = mySoundPlayer;
        if (soundPlayer != null) {
            soundPlayer.release();
            mySoundPlayer = null;
        }
        StageController glHost = myGlHost;
        if (glHost != null && glHost.getStageOrNull() != null) {
            WidgetHost uiManager = myGlHost.getStage().getUiManager();
            if (uiManager.getController() != null) {
                uiManager.getController().dispose();
            }
        }
        // The tutorial atlas is freed only when its load succeeded, since only then does it hold
        // an atlas.
        Task2 tutorial = tutorialTask;
        if (tutorial != null && tutorial.isSuccess()) {
            tutorialTask.getAtlas().dispose();
            tutorialTask = null;
        }
        StageController host = myGlHost;
        if (host != null) {
            host.dispose2();
            myGlHost = null;
        }
        RenderState model = myModel;
        if (model != null) {
            model.getLocation().changeEvent.remove(locationChangeListener);
            myModel.dispose();
            myModel = null;
            HostController.getInstance().appSettings = null;
        }
        myPromoController = null;
        // Enqueued so the leak check runs after the releases above and any work they queued.
        AppContext.getInstance().getMainThreadController().enqueue(() -> checkLeaks());
        context = null;
    }

    protected void onPreloadStarting() {
    }

    protected abstract void onContentInit();

    /**
     * Requests fresh weather and forecast for the shown location. It throws when the location has
     * no main info yet, since there is nothing to load for.
     */
    public void refreshLocationUi() {
        LocationController location = getModel().getLocation();
        if (location.getMainInfo() == null) {
            throw new RuntimeException("Location is not initialized yet, App.isDisposing=" + myIsDisposing);
        }
        WeatherLoadManager weather = location.updater;
        weather.getWeather().requestLoad(true);
        weather.getForecast().requestUpdate(true);
        // in dev mode the current weather is reloaded every 5 seconds
        if (devMode && refreshRunnable == null) {
            (refreshRunnable = new Runnable() {
                private Unit runAgain() {
                    run();
                    return null;
                }

                @Override
                public void run() {
                    weather.getWeather().requestLoad(true);
                    getThreadController().postDelayed(() -> runAgain(), 5000L);
                }
            }).run();
        }
    }

    public TiltController getTiltController() {
        return myTiltController;
    }

    public Activity getActivity() {
        Fragment fragment = this.fragment;
        if (fragment == null) {
            return null;
        }
        return fragment.getActivity();
    }

    public Context getContext() {
        return context;
    }

    /**
     * Plays the promo scripts whose landscapes record video (debug "Video capture"); made on first
     * use.
     */
    public PromoController getVideoCaptureController() {
        if (videoCaptureController == null) {
            videoCaptureController = new PromoController(this);
        }
        return videoCaptureController;
    }

    /**
     * True when the activity's orientation is pinned to a fixed one rather than left to the sensor
     * or the user.
     */
    public boolean isOrientationLocked() {
        Activity activity = getActivity();
        if (activity == null) return false;
        switch (activity.getRequestedOrientation()) {
            case android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
            case android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER:
            case android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR:
            case android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR:
            case android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_USER:
                return false;
            default:
                return true;
        }
    }

    public GameController getPromoController() {
        return myPromoController;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public GdprConsent getGdprConsent() {
        return myGdprConsent;
    }

    /**
     * Null until the surface has been created, and null after dispose; callers that post to it
     * check isSurfaceReady first.
     */
    public ThreadController getThreadController() {
        StageController glHost = myGlHost;
        if (glHost == null) {
            return null;
        }
        YoGLSurfaceView surfaceView = glHost.surfaceView;
        if (!surfaceView.isSurfaceCreated) {
            return null;
        }
        return surfaceView.getThreadController();
    }

    /**
     * The GL thread's controller, the same as getThreadController().
     */
    public ThreadController getGlThreadController() {
        return getThreadController();
    }

    public InterstitialController getInterstitial() {
        return interstitialController;
    }

    public RenderState getModel() {
        return myModel;
    }

    /**
     * Needs the model, which exists only from surface creation until dispose.
     */
    public MomentController getMomentController() {
        return myModel.getDayModel().momentController;
    }

    public int getNativeWindowCounter() {
        return myNativeWindowCounter;
    }

    public int getRole() {
        return appRole;
    }

    public void onCreateApp() {
        if (debugEnabled) {
            Log2.log("App.onCreate()");
        }
    }

    public SoundPlayer getSoundPlayer() {
        return mySoundPlayer;
    }

    /**
     * The sound assets the landscape of this screen plays from (the sound player itself).
     */
    public AssetManager2 getSoundManager() {
        return mySoundPlayer;
    }

    public StageController getGlHost() {
        return myGlHost;
    }

    public void signalUserReset() {
        onUserResetSignal.dispatch(null);
    }

    /**
     * A notification launch holds back weather refresh for 300000 ms: an intent at time T keeps
     * refreshWeatherIfStale silent until T+300000. Any other intent clears the hold.
     */
    public void resetTimeoutForIntent(Intent intent) {
        myResetTimeoutAt = -1L;
        if (NotificationExtras.isNotificationIntent(intent)) {
            myResetTimeoutAt = TimeUtils.now() + 300000L;
        }
    }

    /**
     * A second pause only warns. The random-landscape listener is removed so the landscape does
     * not change while hidden; refreshLandscape adds it back on resume.
     */
    public void pause() {
        if (debugEnabled) {
            Log2.log("App.pause()");
        }
        if (myIsPaused) {
            Log2.warn("App.pause(), already paused");
            return;
        }
        myIsPaused = true;
        onPauseSignal.dispatch(null);
        if (myIsHostReady) {
            pauseLocationMonitor();
        }
        RandomLandscapeScheduler scheduler = HostController.getInstance().getLandscapeResolver().getRandomScheduler();
        if (scheduler.changeEvent.hasListener(randomLandscapeListener)) {
            scheduler.changeEvent.remove(randomLandscapeListener);
        }
    }

    public boolean isDisposing() {
        return myIsDisposing;
    }

    public boolean isSurfaceReady() {
        StageController glHost = myGlHost;
        if (glHost == null) {
            return false;
        }
        return glHost.surfaceView.isSurfaceCreated;
    }

    /**
     * A second resume warns but still runs. An expired notification hold is cleared before
     * refreshing; the landscape refresh is skipped during preload and weather refresh until
     * launch.
     */
    public void resume() {
        if (debugEnabled) {
            Log2.log("App.resume(), myIsPreloadig=" + myIsPreloading);
        }
        if (!myIsPaused) {
            Log2.warn("App.resume(), already resumed");
        }
        myIsPaused = false;
        onResumeSignal.dispatch(null);
        if (myResetTimeoutAt != -1L && TimeUtils.now() > myResetTimeoutAt) {
            myResetTimeoutAt = -1L;
        }
        if (myIsHostReady) {
            resumeLocationMonitor();
        }
        if (!myIsPreloading) {
            refreshLandscape(false);
        }
        if (myLaunched) {
            refreshWeatherIfStale();
        }
    }

    public boolean hasNativeWindowOpen() {
        return myNativeWindowCounter > 0;
    }

    /**
     * Selects a location in the host's location manager, as a pick from the location list does;
     * addToRecents puts a real id first among the recent locations.
     */
    public void selectLocation(String id, boolean addToRecents) {
        HostController.getInstance().getModel().getLocationManager().switchLocation(id, addToRecents);
    }

    public boolean isPaused() {
        return myIsPaused;
    }

    /**
     * The launch-stuck timer restarts from zero on each start unless first-location detection is
     * waiting. Content is started only after the preload and before dispose; afterPreload handles
     * the rest.
     */
    public void start() {
        if (debugEnabled) {
            Log2.log("App.onStart()");
        }
        if (!myIsStopped) {
            Log2.warn("App.onStart(), already started");
        }
        myIsStopped = false;
        onStartSignal.dispatch(null);
        PeriodicTimer launchStuckTimer = myLaunchStuckTimer;
        if (launchStuckTimer != null && !myFirstLocationMissing) {
            launchStuckTimer.reset();
            myLaunchStuckTimer.start();
        }
        if (!myIsPreloading && !myIsDisposing) {
            startContent();
        }
    }

    public boolean isPreloading() {
        return myIsPreloading;
    }

    /**
     * The launch-stuck timer is stopped while the screen is hidden. Content is stopped only after
     * the preload; during it, afterPreload stops content if the screen is still stopped.
     */
    public void stop() {
        if (debugEnabled) {
            Log2.log("App.onStop()");
        }
        if (myIsStopped) {
            Log2.warn("App.onStop(), already stopped");
        }
        myIsStopped = true;
        onStopSignal.dispatch(null);
        PeriodicTimer launchStuckTimer = myLaunchStuckTimer;
        if (launchStuckTimer != null) {
            launchStuckTimer.stop();
        }
        if (!myIsPreloading && !myIsDisposing) {
            stopContent();
        }
    }

    public abstract void onRoleChanged(int role);

    public boolean isLaunched() {
        return myLaunched;
    }

    public boolean isStopped() {
        return myIsStopped;
    }

    /**
     * Sets myIsPreloading at once, so selectLandscape, openLandscape and atomicSelectLocation
     * refuse to run until afterPreload clears it.
     */
    public void beginPreload(ViewGroup container) {
        myIsPreloading = true;
        AppContext.getInstance().getMainThreadController().enqueue(() -> postStartPreload(container));
    }

    /**
     * Must run on the GL thread. During the launch the task joins the GL preload group so the
     * launch waits for it; afterwards it starts alone. The progress page is updated on the main
     * thread.
     */
    public void loadLandscape(String landscapeId, boolean changedByUser) {
        getThreadController().assertThread();
        LandscapeContext landscapeContext = myGlHost.getLandscapeController().getLandscapeContext();
        LandscapeLoadTask task = LandscapeLoadTaskFactory.build(landscapeContext, landscapeId);
        task.onFinishCallback = event -> onLandscapeLoaded(landscapeContext, changedByUser, event);
        landscapeLoadTask = task;
        if (!myGlPreloadTask.isFinished()) {
            myGlPreloadTask.add(task, true);
        } else {
            task.start();
        }
        ProgressWaitPage progressPage = getGlHost().getWaitScreenController().getWaitScreen().getProgressPage();
        if (progressPage != null) {
            AppContext.getInstance().getMainThreadController().execute(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    if (myIsDisposing) {
                        return null;
                    }
                    progressPage.selectLocation(myLocationId);
                    return null;
                }
            });
        }
    }

    public void closeNativeWindow() {
        closeNativeWindow(true);
    }

    public abstract void requestPermissions(PermissionResultListener listener);

    /**
     * Must run on the main thread and balances one beforeNativeWindowOpen or one unit of
     * beginNativeWindow. A count below zero is reported and reset to 0; rendering resumes on the
     * GL thread only when resume is true.
     */
    public void closeNativeWindow(boolean resume) {
        if (debugEnabled) {
            Log2.log("App.afterNativeWindowClosed(), myNativeWindowCounter=" + myNativeWindowCounter);
        }
        AppContext.getInstance().getMainThreadController().assertThread();
        int counter = myNativeWindowCounter - 1;
        myNativeWindowCounter = counter;
        if (counter < 0) {
            ErrorReporter.logInt("myNativeWindowCounter", counter);
            ErrorReporter.report(new IllegalStateException("myNativeWindowCounter < 0"));
            myNativeWindowCounter = 0;
        }
        onNativeWindowClosedSignal.dispatch(null);
        if (!isSurfaceReady()) {
            return;
        }
        getThreadController().post(() -> resumeRendering(resume));
    }

    public NativeInterstitialController getNativeInterstitialController() {
        MainFragment mainFragment = (MainFragment) fragment;
        if (nativeInterstitialController == null) {
            nativeInterstitialController = new NativeInterstitialController(mainFragment);
        }
        return nativeInterstitialController;
    }

    /**
     * The screen's full-screen ads (the TV's debug Back stops them).
     */
    public InterstitialController getAdsHelper() {
        return requireInterstitialController();
    }

    /**
     * Moves the screen's time line to the given position; 0 is its start, the live moment.
     */
    public void selectPosition(int position) {
        // Only position 0 is acted on, by skipping to live; other positions leave the time line as
        // it is.
        if (position == 0) {
            getMomentController().skipToLive();
        }
    }

    public abstract void requestPermissionsWith(String[] permissions, PermissionResultListener listener);

    public ScreenshotManager getScreenshotManager() {
        if (screenshotManager == null) {
            screenshotManager = new ScreenshotManager(this);
        }
        return screenshotManager;
    }

    /**
     * Refreshes the landscape for the home id. The random-landscape listener stays registered only
     * while "#random" is selected and the screen is not paused. A landscape's pending-reload flag
     * is read and cleared here and passed to the GL thread.
     */
    public void refreshLandscape(boolean forceRefresh) {
        if (DebugFlags.isDemoMode || DebugFlags.isTestMode) {
            return;
        }
        String locationId = HostController.getInstance().getLocationModel().getLocationManager().getHomeId();
        RandomLandscapeResolver resolver = HostController.getInstance().getLandscapeResolver();
        String selectedLandscapeId = resolver.resolveLocation(locationId);
        RandomLandscapeScheduler scheduler = resolver.getRandomScheduler();
        boolean registered = scheduler.changeEvent.hasListener(randomLandscapeListener);
        if ("#random".equals(selectedLandscapeId) && !myIsPaused) {
            if (!registered) {
                scheduler.changeEvent.add(randomLandscapeListener);
            }
            scheduler.prepareNextLandscape();
        } else if (registered) {
            scheduler.changeEvent.remove(randomLandscapeListener);
        }
        String landscapeId = resolver.resolveAbstractId(selectedLandscapeId);
        LandscapeInfo info = LandscapeInfoCollection.get(landscapeId);
        boolean reloadPending = info != null && info.isReloadPending();
        if (reloadPending) {
            info.setReloadPending(false);
        }
        if (isSurfaceReady()) {
            boolean pendingRefresh = reloadPending;
            getThreadController().post(() -> applyUpdatedLandscape(locationId, landscapeId, pendingRefresh, forceRefresh));
        }
    }

    public DialogController getDialogController() {
        if (myDialogController == null) {
            myDialogController = new DialogController(this);
        }
        return myDialogController;
    }

    /**
     * Main thread only and not during preload; null ids are ignored. Content landscapes need the
     * content feature, and persistent ids are stored as the chosen landscape before opening on the
     * GL thread.
     */
    public void selectLandscape(String landscapeId, boolean async) {
        ThreadChecks.assertMainThread();
        if (myIsPreloading) {
            throw new IllegalStateException("still preloading");
        }
        if (landscapeId == null) {
            return;
        }
        if (!LandscapeFeatures.contentLandscapes && landscapeId.startsWith("content")) {
            throw new IllegalArgumentException("content landscape is NOT supported at this level");
        }
        getModel().getLocation().selectLandscape(landscapeId);
        if (LandscapeIds.isPersistent(landscapeId)) {
            GeneralOptions.setLandscapeId(landscapeId);
        }
        getThreadController().post(() -> openLandscapeIfAlive(landscapeId, async));
    }

    public void onViewAttached(View view) {
    }

    /**
     * Cancels any landscape load. Asking again for the landscape already being opened returns the
     * same task. A different id cancels it and starts a new open shown on the wait screen.
     */
    public OpenLandscapeTask openLandscape(String landscapeId, boolean async) {
        if (myIsPreloading) {
            throw new IllegalStateException("still preloading");
        }
        Task2 loadTask = landscapeLoadTask;
        if (loadTask != null) {
            loadTask.cancel();
            landscapeLoadTask = null;
        }
        OpenLandscapeTask openTask = openLandscapeTask;
        if (openTask != null) {
            if (Assertions.areEqual(openTask.getLandscapeId(), landscapeId)) {
                return openLandscapeTask;
            }
            openLandscapeTask.cancel();
        }
        LandscapeHost host = myGlHost.getLandscapeController().getLandscapeHost();
        (openLandscapeTask = new OpenLandscapeTask(host, landscapeId)).onFinishCallback = event -> onOpenLandscapeFinish(event);
        myGlHost.getWaitScreenController().showTask(openLandscapeTask, !async);
        return openLandscapeTask;
    }

    /**
     * Requires no open native window: counter 0, or this throws. The counter becomes pauseCount
     * and as many pauses are posted. Example: beginNativeWindow(2) pauses twice, and two
     * closeNativeWindow calls bring the counter back to 0 with two resumes.
     */
    public void beginNativeWindow(int pauseCount) {
        int counter = myNativeWindowCounter;
        if (counter != 0) {
            ErrorReporter.setInt("myNativeWindowCounter", counter);
            throw new IllegalStateException("myNativeWindowCounter is not 0");
        }
        myNativeWindowCounter = pauseCount;
        onNativeWindowOpenSignal.dispatch(null);
        getThreadController().post(() -> requestPauses(pauseCount));
    }

    /**
     * The host's selected location was switched (a back stack pop): the screen follows it on the
     * GL thread once the landscape is loaded.
     */
    public void onLocationSwitched(boolean async) {
        // Ignored during dispose, during preload or without a surface; otherwise the host's
        // selected id is followed on the GL thread.
        if (myIsDisposing || myIsPreloading || !isSurfaceReady()) {
            return;
        }
        String locationId = HostController.getInstance().getModel().getLocationManager().getSelectedId();
        getThreadController().post(() -> atomicSelectLocation(locationId, async));
    }

    /**
     * GL thread only and not during preload. Any landscape load is cancelled, a null id is logged
     * and skipped, and the current location is a no-op. Otherwise a new select task replaces the
     * previous one and is shown on the wait screen, with the progress page switched to the new
     * location on the main thread.
     */
    public void atomicSelectLocation(String locationId, boolean async) {
        getThreadController().assertThread();
        if (myIsPreloading) {
            throw new IllegalStateException("still preloading");
        }
        Task2 loadTask = landscapeLoadTask;
        if (loadTask != null) {
            loadTask.cancel();
            landscapeLoadTask = null;
        }
        if (locationId == null) {
            Log2.warn("atomicSelectLocation(), locationId=null, skipped");
            return;
        }
        if (Assertions.areEqual(locationId, getModel().getLocation().getCurrentLocationId())) {
            return;
        }
        StageController glHost = getGlHost();
        LandscapeHost host = myGlHost.getLandscapeController().getLandscapeHost();
        SelectLocationTask task = new SelectLocationTask(host, locationId);
        Task2 previousTask = myCurrentSelectTask;
        if (previousTask != null) {
            previousTask.cancel();
        }
        myCurrentSelectTask = task;
        task.onFinishCallback = landscapeSelectListener;
        ProgressWaitPage page = glHost.getWaitScreenController().getWaitScreen().requestProgressPage();
        page.resetLocation();
        AppContext.getInstance().getMainThreadController().execute(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                if (myIsDisposing) {
                    return null;
                }
                page.selectLocation(locationId);
                return null;
            }
        });
        myGlHost.getWaitScreenController().showTask(task, !async);
    }

    public void setRole(int role) {
        appRole = role;
    }

    public void beforeNativeWindowOpen() {
        beforeNativeWindowOpen(true);
    }

    /**
     * Main thread only. Each call adds one to the counter, which closeNativeWindow takes back; the
     * landscape is paused on the GL thread only when pause is true.
     */
    public void beforeNativeWindowOpen(boolean pause) {
        if (debugEnabled) {
            Log2.log("App.beforeNativeWindowOpen(), myNativeWindowCounter=" + myNativeWindowCounter);
        }
        AppContext.getInstance().getMainThreadController().assertThread();
        myNativeWindowCounter++;
        onNativeWindowOpenSignal.dispatch(null);
        if (!isSurfaceReady()) {
            return;
        }
        getThreadController().post(() -> pauseForNativeWindow(pause));
    }

    /**
     * Restarts the 60000 ms reset-to-home timer from zero; it exists only between startPreload and
     * dispose.
     */
    public void restartResetHomeTimer() {
        myResetHomeTimer.reset();
        myResetHomeTimer.start();
    }

    /**
     * Restarts the 60000 ms moment tick timer from zero; startContent stops it again.
     */
    public void restartTickTimer() {
        myTickTimer.reset();
        myTickTimer.start();
    }

    public void stopResetHomeTimer() {
        myResetHomeTimer.stop();
    }

    public void stopTickTimer() {
        myTickTimer.stop();
    }
}
