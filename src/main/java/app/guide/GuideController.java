/*
 * Chooses and runs the single guide shown when the main fragment starts, and tracks which guide is
 * current. startFirstGuide2 may be called only once. It walks a fixed priority chain: location
 * permission, tutorials, fun mode, new landscapes, storage warning, rating, promos and sale,
 * notification and alarm prompts, migration, updates. The first match goes to startGuide2, which
 * completes any running guide before starting the new one. Some guides continue the chain through
 * finish listeners: welcomeListener leads to the time-swipe tutorial, tutorialListener to the
 * inspector tutorial or landscape discovery, and guideDoneListener to landscape discovery.
 */
package app.guide;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

import app.backstack.MainFragment;
import app.core.HostController;
import app.datetime.TimeUtils;
import app.alarms.DeviceUtils;
import app.config.AppRegistry;
import app.config2.Analytics;
import app.config2.DebugFlags;
import app.i18n.Localization;
import app.location.LocationInfo;
import app.location.LocationInfoCollection;
import app.location.LocationManager2;
import app.main.AppBase;
import app.settings2.GeneralOptions;
import app.settings2.HudOptions;
import app.settings2.InspectorOptions;
import app.settings2.NotificationOptions;
import app.settings2.PromoState;
import app.settings2.PsiTimestamps;

import app.config2.Log2;
import app.device.DeviceInfo;
import core.AppContext;

import java.util.HashMap;
import java.util.Map;

import app.gdpr.GdprConsent;

import kotlin.Unit;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.app.R;
import yo.lib.model.LocationLandscapeUtil;
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection;

public class GuideController {
    private final MainFragment host;
    /**
     * Set by the first call to startFirstGuide2; a second call throws.
     */
    private boolean firstGuideStarted;
    /**
     * Shared by startFirstGuide2 and tutorialListener, so the inspector tutorial is started at
     * most once per controller whichever path reaches it first.
     */
    private boolean inspectorStarted;
    /**
     * The guide startGuide2 last started. It is cleared by cancelCurrentGuide, by onGuideFinished
     * and by guideDoneListener.
     */
    private Guide currentGuide;

    public GuideController(MainFragment host) {
        this.host = host;
    }

    /**
     * The checkbox is labelled "Show again", so its checked state is stored directly as the show
     * flag. It is saved only when OK is pressed; cancelling the dialog stores nothing.
     */
    private static void saveDontShowAgain(CheckBox checkBox, DialogInterface dialog, int id) {
        GeneralOptions.setShowExternalStorageAlert(checkBox.isChecked());
    }

    private void openTarget(String target, DialogInterface dialog, int id) {
        // The landscape and its wait screen live on the GL thread.
        AppBase controller = this.host.getRootController();
        controller.getThreadController().post(() -> controller.openLandscape(target, false));
    }

    private void startUpdate(DialogInterface dialog, int id) {
        host.openAppStore();
    }


    /**
     * Runs once per feature id, only for installs whose recorded install version code is at most
     * 1045. Returns true after starting the offer, so the caller ends its chain.
     */
    private boolean showOceanUpdatePromo() {
        String appId = "com.yowindow.ocean";
        String featureId = appId + "-update";
        boolean userHasOlderApp = !PromoState.isFeatureSeen(featureId) && GeneralOptions.getInstallVersionCode() <= 1045;
        if (!userHasOlderApp) {
            return false;
        }

        NewLandscapeOffer offer = new NewLandscapeOffer(this, appId, R.drawable.ocean_promo_512);
        offer.setCaption(Localization.translate("Updated"));
        offer.setTitle(Localization.translate(LandscapeInfoCollection.get(appId).getManifest().getName()) + " - " + Localization.translate("Updated"));
        offer.setSummary("\ud83d\udc33\u26f5\ud83d\udef3\ufe0f " + Localization.translate("Fish and ships"));
        offer.setFeatureId(featureId);
        startGuide2(offer);
        return true;
    }

    private void showExternalStorageWarning() {
        View layout = View.inflate(this.host.getActivity(), R.layout.alert_check_box, null);
        final CheckBox checkBox = layout.findViewById(R.id.alert_checkbox);
        // Starts checked, so the warning keeps appearing unless the user unchecks it before
        // pressing OK.
        checkBox.setChecked(true);
        checkBox.setText(Localization.translate("Show again"));

        AlertDialog.Builder builder = new AlertDialog.Builder(this.host.getActivity());
        String alertTitle = Localization.translate("YoWindow installed on an external storage.");
        builder.setMessage(Localization.translate("WARNING: YoWindow Wallpaper and Widgets may NOT be available when YoWindow is installed on an external storage (SD card)."))
                .setView(layout)
                .setCancelable(true)
                .setTitle(alertTitle)
                .setPositiveButton("OK", (dialog, id) -> saveDontShowAgain(checkBox, dialog, id));
        builder.create().show();
    }

    public void cancelCurrentGuide() {
        if (this.currentGuide != null) {
            this.currentGuide.destroy();
            this.currentGuide = null;
        }
    }

    public Guide getCurrentGuide() {
        return this.currentGuide;
    }

    public MainFragment getHost() {
        return this.host;
    }

    public MainFragment getFragment() {
        return this.host;
    }

    public MainFragment getMainFragment() {
        return this.host;
    }

    /**
     * Ignores a finish report from a guide that has already been replaced, so a late report cannot
     * clear the newer current guide.
     */
    void onGuideFinished(Guide guide) {
        if (this.currentGuide != guide) {
            return;
        }
        this.currentGuide = null;
    }

    public void showOpenDialog(String appName, String action, String target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.host.getActivity());
        builder.setTitle(appName)
                .setMessage(action)
                .setCancelable(true)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(Localization.translate("Open"), (dialog, id) -> openTarget(target, dialog, id));
        builder.create().show();
    }

    public void showUpdateDialog(String appName) {
        String action = Localization.translate("You need to update YoWindow");
        AlertDialog.Builder builder = new AlertDialog.Builder(this.host.getActivity());
        builder.setMessage(action)
                .setCancelable(true)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(appName)
                .setPositiveButton(Localization.translate("Update"), (dialog, id) -> startUpdate(dialog, id));
        builder.create().show();
    }

    public void startFirstGuide2() {
        // The flag is set before any early return, so even a start that picks no guide counts as
        // the first call.
        if (this.firstGuideStarted) {
            throw new IllegalStateException("startFirstGuide() called for the second time");
        }
        this.firstGuideStarted = true;

        AppBase controller = this.host.getRootController();
        // While a game is running, no startup guide is chosen at all.
        if (controller.getPromoController().hasGame()) {
            return;
        }

        LocationManager2 locationManager = HostController.getInstance().getModel().getLocationManager();

        // Without a fixed home this is a first run. The location permission guide comes first, and
        // welcomeListener continues to the time-swipe tutorial when it finishes.
        boolean isHomeInitialized = locationManager.getFixedHomeId() != null;
        if (!isHomeInitialized) {
            LocationPermissionGuide2 guide = new LocationPermissionGuide2(this);
            guide.finishEvent.addListener(welcomeListener);
            startGuide2(guide);
            return;
        }

        // On tablets every later guide, including the GDPR check and the promos, is skipped.
        if (DeviceInfo.isTablet) {
            return;
        }

        if (!GeneralOptions.isTutorialComplete()) {
            TimeSwipeTutorialGuide guide = new TimeSwipeTutorialGuide(this);
            guide.finishEvent.addListener(this.tutorialListener);
            startGuide2(guide);
            return;
        }

        boolean hudShown = HudOptions.isHudVisible();
        if (!hudShown && !GeneralOptions.isTutorialSwipeDownComplete()) {
            HudSwipeTutorialStep step = new HudSwipeTutorialStep(this);
            step.setStartMode(HudSwipeTutorial.MODE_SWIPE_DOWN);
            // instant makes TimedGuide launch this step inside onStart instead of waiting for its
            // timer tick.
            step.instant = true;
            startGuide2(step);
            return;
        }

        boolean inspectorShown = InspectorOptions.isInspectorVisible();
        if (!GeneralOptions.isTutorialInspectorComplete() && !inspectorShown) {
            // tutorialListener may already have started this tutorial, in which case nothing more
            // starts on this call.
            if (this.inspectorStarted) {
                Log2.warn("Inspector Tutorial was already started");
                return;
            }

            this.inspectorStarted = true;
            Guide guide = new InspectorTutorialGuide(this);
            guide.finishEvent.addListener(this.guideDoneListener);
            startGuide2(guide);
            return;
        }

        // The GDPR consent dialog does not end the chain; a later guide may still start right
        // after it.
        if (HostController.getInstance().getSettingsStore().hasFlag("support_gdpr")) {
            GdprConsent gdpr = this.host.getRootController().getGdprConsent();
            if (gdpr != null && gdpr.isNeeded()) {
                gdpr.show(this.host);
            }
        }

        String locationId = locationManager.getHomeLocationId();
        LocationInfo info = LocationInfoCollection.getByIdOrThrow(locationId);
        // Converts the home location's hour offset to milliseconds, for example 3 hours to
        // 10,800,000 ms, for the rule check with rule number 4.
        long offsetMillis = TimeUtils.hoursToMillis(info.getTimeOffsetHours());

        boolean landscapeAvailable = info.matchesRule(offsetMillis, 4);
        boolean funAwareStartup = landscapeAvailable && GeneralOptions.isFunEnabled();

        // The fun guide starts only when fun is allowed at home and enabled in options but still
        // off in the renderer's settings.
        if (funAwareStartup && !this.host.getRootController().getGlHost().getRenderer().getSettings().funSettings.enabled) {
            Guide guide = new FunGuide(this);
            startGuide2(guide);
            return;
        }

        String[] ids = LocationLandscapeUtil.findLandscapesToNotifyAbout(locationId);
        if (ids.length != 0) {
            // With notifications off, the found landscapes are marked notified instead, so they
            // are not reported again and the chain goes on.
            if (!NotificationOptions.isNotificationsEnabled()) {
                LocationLandscapeUtil.markAllLandscapesNotified(locationId);
            } else {
                startGuide2(new NewLandscapesGuide(this));
                return;
            }

        }

        boolean hasPendingNewLandscapeNotification = GeneralOptions.getBoolean2("new_landscapes_notification_pending", false);
        if (hasPendingNewLandscapeNotification) {
            // A pending flag is likewise cleared when notifications are off. Otherwise it opens
            // the guide in dialog mode through showDialog.
            if (!NotificationOptions.isNotificationsEnabled()) {
                GeneralOptions.setBoolean("new_landscapes_notification_pending", false);
            } else {
                NewLandscapesGuide guide = new NewLandscapesGuide(this);
                guide.showDialog = true;
                startGuide2(guide);
                return;
            }
        }

        if (!GeneralOptions.isLandscapeButtonTapped() && !GeneralOptions.isLandscapeWasSelected()) {
            LandscapeDiscoveryGuide guide = new LandscapeDiscoveryGuide(this);
            startGuide2(guide);
            return;
        }

        boolean onExternalStorage = DeviceUtils.isInstalledOnExternalStorage(this.host.getContext());
        // The install location is logged on every start that reaches here, whether or not the
        // warning is then shown.
        Map<String, String> map = new HashMap<>();
        map.put("action", Boolean.toString(onExternalStorage));
        Analytics.logEvent("externalStorage", map);
        boolean externalStorageAlert = GeneralOptions.isShowExternalStorageAlert();
        if (externalStorageAlert && onExternalStorage) {
            Guide guide = new ExternalStorageGuide(this);
            startGuide2(guide);
            return;
        }

        // If the main-screen tutorials are done, or there are fewer than 15 sessions outside dev
        // mode, the promo chain below runs and always returns. Otherwise only the plain HUD swipe
        // step at the end starts.
        boolean isMainScreenShown = (GeneralOptions.isHudSwipedUp() && GeneralOptions.isHudSwipedDown()) || GeneralOptions.isTutorialSwipeDownComplete() || GeneralOptions.isTutorialSwipeDownCancelled();
        if (isMainScreenShown || (GeneralOptions.getActivitySessionCount() < 15 && !DebugFlags.isDevMode)) {
            long now = TimeUtils.now();
            long millis = PsiTimestamps.getPsiDisplayTimestamp();
            // The rating window counts as closed when the stored timestamp is from an earlier day
            // or at least 60,000 ms (one minute) old.
            boolean rateWindowNotOpen = TimeUtils.isNewDay(millis) || (now - millis) >= 60000;
            // This block is also entered with fewer than 15 sessions, but then the 25-session test
            // fails. So this branch can only pass through the main-screen condition.
            if (!AppRegistry.loaded
                    && PromoState.isRateDue() && AppRegistry.isFree()
                    && (GeneralOptions.getActivitySessionCount() >= 25)
                    && rateWindowNotOpen) {
                Guide guide = new InstanceGuide(this.host, this);
                startGuide2(guide);
                return;
            }

            if (showOceanUpdatePromo()) {
                return;
            }

            boolean isAboveThreshold = info.isAboveThreshold(TimeUtils.now());
            if (!GeneralOptions.isPhotoLandscapeMade()) {
                // A launch count of -1 switches this offer off. Otherwise it appears once the
                // session count reaches the stored value.
                long photoLandscapeLaunchCount = PromoState.getOfferLaunchCount("photoLandscape");
                if (photoLandscapeLaunchCount != -1 && GeneralOptions.getActivitySessionCount() >= photoLandscapeLaunchCount && isAboveThreshold) {
                    Guide guide = new PhotoLandscapeGuide(this);
                    startGuide2(guide);
                    return;
                }
            }

            if (HostController.getInstance().getSettingsStore().getCount() > 0L && AppRegistry.INSTANCE.getTrialState().isActive()) {
                long now2 = TimeUtils.now();
                long startTime = PromoState.getLastSaleDate();
                // A new 30-day sale period starts when none was recorded yet or the last one has expired
                boolean newSale = (startTime == 0) || (startTime + 2592000000L < now2);
                if (newSale) {
                    PromoState.setLastSaleDate(now2);
                    // A new period resets the sale's launch count to 0, so the test below passes
                    // at once, and sets its delta to 4.
                    PromoState.setOfferLaunchCount("sale", 0L);
                    PromoState.setOfferLaunchDelta("sale", 4L);
                }

                long launches = PromoState.getOfferLaunchCount("sale");
                // As with the photo offer, -1 skips the sale. Any count up to the current session
                // count shows it.
                if (launches != -1 && GeneralOptions.getActivitySessionCount() >= launches) {
                    Guide guide = new SaleGuide(this);
                    startGuide2(guide);
                    return;
                }
            }

            if (NotificationsGuide.shouldShow(this.host.getActivity())) {
                Guide guide = new NotificationsGuide(this);
                startGuide2(guide);
                return;
            }

            if (AlarmClockGuide.shouldShowAlarmGuide(this.host.getContext())) {
                Guide guide = new AlarmClockGuide(this);
                startGuide2(guide);
                return;
            }

            long sessionThreshold = PromoState.getOfferLaunchCount("temperatureNotificationMissing");
            // Needs the prompt to be wanted and the session count to reach the stored threshold;
            // -1 disables it.
            if (TemperatureNotificationPrompt.isPromptNeeded() && sessionThreshold != -1 && GeneralOptions.getActivitySessionCount() >= sessionThreshold) {
                startGuide2(new TemperatureNotificationPrompt(this));
                return;
            }

            if (MigrationGuide.isNeeded(this.host.getActivity())) {
                startGuide2(new MigrationGuide(this));
                return;
            }

            if (this.host.getFlexibleUpdate() != null && FlexibleAppUpdateGuide.needsUpdate()) {
                startGuide2(new FlexibleAppUpdateGuide(this));
                return;
            }

            // Only installs whose recorded version code is below 768 get the random landscape
            // offer, and only until it is seen.
            if (GeneralOptions.getInstallVersionCode() < 768) {
                if (!PromoState.isRandomLandscapeOfferSeen()) {
                    Guide guide = new RandomLandscapeOffer(this);
                    startGuide2(guide);
                    return;
                }

            }

            if (!PromoState.isFeatureSeen("syviDexButton")) {
                Guide guide = new WeatherButtonGuide(this);
                startGuide2(guide);
                return;
            }

            // Nothing in the promo chain matched, so no guide starts and the HUD step below is not
            // reached.
            return;
        }

        startGuide2(new HudSwipeTutorialStep(this));
    }

    /**
     * A guide that is still running is completed, not destroyed, before it is replaced. The new
     * guide becomes current before start2, so anything that runs during start-up, such as an
     * instant launch, already sees it as current.
     */
    public void startGuide2(Guide guide) {
        Log2.debug("GuideController", "startGuide: %s", guide);
        if (this.currentGuide != null) {
            Log2.error("startGuide(), myCurrentGuide is not null, value=" + this.currentGuide + ", cancelled");
            this.currentGuide.complete();
        }

        this.currentGuide = guide;
        guide.start2();
    }

    /**
     * Runs the inspector tutorial on the model's thread. launch posts showInspectorStep, which
     * subscribes to the map session's ticker and starts the session. The ticker listener removes
     * itself and posts tryShow, which dismisses the guide unless it was completed or the host is
     * ready. A static instance tracks the live guide and only logs a warning when a second one is
     * created.
     */
    public static class InspectorTutorialGuide extends TimedGuide {
        private static InspectorTutorialGuide instance;

        private EventListener<Event> listener = new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                // While the host is ready the listener stays attached and waits for later ticks.
                // Otherwise it detaches and rechecks on the app threads.
                if (InspectorTutorialGuide.this.isHostReady()) {
                    return;
                }

                InspectorTutorialGuide.this.getModel().getPromoController().getMapSession().ticker.removeListener(this);
                AppContext.getInstance().getThreads().post(() -> tryShow());
            }

            // Rechecks after the thread hop, because the guide may have completed or the host may
            // have become ready in the meantime.
            private Unit tryShow() {
                if (InspectorTutorialGuide.this.completed) {
                    return null;
                }

                if (InspectorTutorialGuide.this.isHostReady()) {
                    return null;
                }

                InspectorTutorialGuide.this.dismiss();
                return null;
            }
        };

        public InspectorTutorialGuide(GuideController host) {
            super(host);
            if (instance != null) {
                Log2.warn("ourInstance is not null");
            }
            instance = this;
        }

        @Override
        protected void onDestroy() {
            // The session is read now, but the listener is removed on the model thread, the same
            // thread where showInspectorStep added it.
            TouchInspectorController inspectorController = getModel().getPromoController().getMapSession();
            getModel().getThreadController().post(() -> {
                inspectorController.ticker.removeListener(this.listener);
                return Unit.INSTANCE;
            });
            super.onDestroy();
            instance = null;
        }

        private Unit showInspectorStep() {
            // Nothing is started while the host is ready; the guide then waits without a ticker
            // subscription.
            if (isHostReady()) {
                return null;
            }

            TouchInspectorController inspectorController = getModel().getPromoController().getMapSession();
            inspectorController.ticker.addListener(this.listener);
            inspectorController.start();
            return null;
        }

        @Override
        protected void launch() {
            getModel().getThreadController().post(() -> this.showInspectorStep());
        }
    }

    /**
     * Shows the storage warning and dismisses itself right away. The dialog stays open after the
     * guide has ended and saves its checkbox on its own.
     */
    private class ExternalStorageGuide extends TimedGuide {
        public ExternalStorageGuide(GuideController guideController) {
            super(guideController);
        }

        @Override
        protected void launch() {
            GuideController.this.showExternalStorageWarning();
            dismiss();
        }
    }

    /**
     * Called when the time-swipe tutorial finishes. A completed guide ends the chain. Otherwise,
     * as in startFirstGuide2, it goes to landscape discovery when the inspector is done or
     * visible, or it starts the inspector tutorial once.
     */
    private EventListener tutorialListener = new EventListener<Guide>() {
        @Override
        public void onEvent(Guide guide) {
            boolean isCancelled = guide.isCompleted();
            guide.destroy();
            if (isCancelled) {
                return;
            }

            if (GeneralOptions.isTutorialInspectorComplete() || InspectorOptions.isInspectorVisible()) {
                if (!GeneralOptions.isLandscapeButtonTapped() && !GeneralOptions.isLandscapeWasSelected()) {
                    LandscapeDiscoveryGuide guide3 = new LandscapeDiscoveryGuide(GuideController.this);
                    startGuide2(guide3);
                }
                return;
            }

            if (inspectorStarted) {
                Log2.warn("Inspector Turorial was already started");
                return;
            }

            inspectorStarted = true;
            Guide inspectorGuide = new InspectorTutorialGuide(GuideController.this);
            inspectorGuide.finishEvent.addListener(guideDoneListener);
            startGuide2(inspectorGuide);
        }
    };

    /**
     * Works on currentGuide, not on the event's guide. A null currentGuide means the tutorial was
     * already cleared, so only an error is logged.
     */
    private EventListener<Guide> guideDoneListener = new EventListener<Guide>() {
        @Override
        public void onEvent(Guide guide) {
            if (currentGuide == null) {
                Log2.error("Inspector tutorial was interrupted");
                return;
            }

            boolean completed = currentGuide.isCompleted();
            // Destroys and clears the current guide itself, then offers landscape discovery only
            // when the guide was not completed and the landscape button and picker were never
            // used.
            currentGuide.destroy();
            currentGuide = null;
            if (completed) {
                return;
            }

            if (!GeneralOptions.isLandscapeButtonTapped() && !GeneralOptions.isLandscapeWasSelected()) {
                LandscapeDiscoveryGuide guide2 = new LandscapeDiscoveryGuide(GuideController.this);
                startGuide2(guide2);
            }
        }
    };

    /**
     * Called after the location permission guide. On phones that have not finished the time-swipe
     * tutorial, it starts that tutorial immediately and chains tutorialListener.
     */
    private EventListener welcomeListener = new EventListener<Guide>() {
        @Override
        public void onEvent(Guide guide) {
            boolean isCancelled = guide.isCompleted();
            guide.destroy();
            if (isCancelled) {
                return;
            }

            if (!DeviceInfo.isTablet && !GeneralOptions.isTutorialComplete()) {
                TimeSwipeTutorialGuide guide2 = new TimeSwipeTutorialGuide(GuideController.this);
                guide2.startImmediately = true;
                guide2.finishEvent.addListener(tutorialListener);
                startGuide2(guide2);
            }
        }
    };

    /**
     * Refreshes the given fragment's weather settings when its timer fires, then dismisses itself.
     * The static instance only exists to log a warning when a second instance is created.
     */
    public static class InstanceGuide extends TimedGuide {
        private static InstanceGuide instance;
        private final MainFragment host2;

        public InstanceGuide(MainFragment host2, GuideController guideController) {
            super(guideController);
            if (instance != null) {
                Log2.warn("ourInstance is not null");
            }

            instance = this;
            this.host2 = host2;
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            instance = null;
        }

        @Override
        protected void launch() {
            this.host2.getWeatherSettings().refresh();
            dismiss();
        }
    }
}
