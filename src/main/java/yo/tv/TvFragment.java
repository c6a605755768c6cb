/*
 * Runs the TV weather screen on a TvAppController that renders into a GL surface and works on its
 * own thread. onCreateView builds the controller and subscribes to its signals. The home signal
 * hides the splash and wires keys and focus, and the first-frame signal makes the surface
 * focusable and starts the screen. Key events are copied on the UI thread and posted to the
 * controller thread, and view work is posted back to the main thread. Landscape picking
 * round-trips through an organizer activity under request code 2, and lifecycle callbacks drive
 * and finally dispose the controller.
 */
package yo.tv;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.main.AppBase;
import app.backstack.BackStackController;
import app.backstack.LaunchIntentParser;
import app.device2.Assertions;
import app.config.AppRegistry;
import app.config.EditionType;
import app.config2.DebugFlags;
import app.config2.ErrorReporter;
import diagnostics.EventLog;
import app.dialogs.IncompatibleDialog;
import app.dialogs.UninstallDialog;
import app.host2.HostEvents;
import app.ui.StageController;
import app.core.HostController;
import app.landscape.undo.HudStage;
import app.landscape.undo.LocationSearchView2;
import app.i18n.Localization;
import app.location.LocationController;
import app.location.LocationInfo;
import app.location.LocationInfoCollection;
import app.location.LocationManager;
import app.location.LocationManager2;
import app.settings2.GeneralOptions;
import app.settings2.SoundOptions;
import app.upsell.StoreLauncher;
import app.tvscreen.TvScreen;
import app.alarms.DeviceUtils;

import rs.lib.mp.event.Signal;

import core.AppContext;
import app.device.DeviceInfo;
import app.config2.Log2;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

import permissions.PermissionResultListener;
import permissions.PermissionUiController;

import rs.lib.gl.ui.FocusManager;
import rs.lib.gl.ui.ListScroller;
import rs.lib.json.JsonUtil;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.Moment;

import tv.search.TvAppController;

import yo.activity.MainActivity;
import yo.activity.YoActivityInputException;
import yo.app.R;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.lib.gl.stage.AndroidYoStage;
import yo.tv.landscapes.TvLandscapeOrganizerActivity;

public class TvFragment extends Fragment {
    /**
     * Null until onCreateView succeeds and again after onDestroy. It stays null when the native
     * library or resources failed to load, which is why the lifecycle callbacks check it.
     */
    private TvAppController controller;
    /**
     * True while paused, and seeded from a host MainActivity in onCreate. onResume resumes the
     * controller only after a pause, and updateBlur sets volume 0 while this is set.
     */
    private boolean wasPaused;
    private View splashView;
    private PermissionUiController permissionsHelper;
    /**
     * Set in onDestroy and never cleared; posted work checks it so nothing runs against a
     * torn-down fragment.
     */
    private boolean isDestroyRequested;
    /**
     * Starts at 0, so the first reported orientation other than undefined counts as a change.
     */
    private int lastOrientation;
    private BackStackController navigator;
    /**
     * The focus manager that backListener is attached to, kept so onDestroy can detach it.
     */
    private FocusManager activeSubscription;
    private EventListener<Event> stageReadyListener = event -> this.onStageReadyEvent(event);
    private EventListener<Event> blurListener = event -> this.onBlurEvent(event);
    private EventListener<Event> firstFrameListener = event -> this.onFirstFrameEvent(event);
    private EventListener<Event> backListener = event -> this.onBackEvent(event);
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, final KeyEvent event) {
            // the event is handled later on the controller's thread, so a copy is passed
            final KeyEvent eventCopy = new KeyEvent(event);
            // Receipt time is taken here on the UI thread, so the delay before the controller
            // thread runs does not shift it.
            final long ms = System.currentTimeMillis();
            controller.getThreadController().post(() -> handleKey(eventCopy, ms));
            // Left and Back are reported as consumed at once, before the controller thread has
            // seen them, so the framework takes no default action for them; other keys also get
            // default handling.
            return keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                    keyCode == KeyEvent.KEYCODE_BACK;
        }

        private Unit handleKey(KeyEvent event, long ms) {
            handleKeyEvent(event, ms);
            return null;
        }
    };

    /**
     * Dispatched once after an orientation change has produced a layout with a new width.
     */
    public Signal layoutWaiter = new Signal();

    /**
     * Set by startScreen; until then handleKeyEvent drops every key.
     */
    private boolean isStarted;
    /**
     * Set once the controller has shown its first landscape frame.
     */
    private boolean firstFrameShown;

    public TvFragment() {

    }

    private void refreshBlur() {
        updateBlur();
    }

    /**
     * Runs on the home signal. It hides the splash, routes renderer keys to keyListener,
     * subscribes backListener on the controller thread, and activates UI focus.
     */
    private void onStageReady() {
        splashView.setVisibility(View.GONE);
        controller.getGlHost().renderer.setOnKeyListener(this.keyListener);
        controller.getThreadController().post(() -> attachUiListener());
        this.prepareScreen();
    }

    /**
     * Posted to the controller thread after the first frame. For controller role 2 the focus work
     * is skipped. Otherwise a loaded location with no fixed home highlights and focuses the
     * location search, and every other case focuses the forecast panel.
     */
    private void startScreen() {
        if (this.isDestroyRequested) {
            return;
        }
        // Set even when role 2 skips the focus work, so keys start flowing either way.
        isStarted = true;
        if (this.controller.getRole() != 2) {
            TvScreen screen = (TvScreen) controller.getGlHost().screen;
            HostController.getInstance().getModel().prepare();
            if (controller.getModel().getLocation().isInfoLoaded() && !controller.getModel().getLocation().getLocationManager().hasFixedHome()) {
                LocationSearchView2 searchController = screen.getLandscapeController();
                searchController.enterHighlight();
                searchController.setFocused(true);
                return;
            }
            screen.getForecastPanelController().getPanel().setFocused(true);
        }
    }

    /**
     * Back while viewing a non-live moment jumps to live time. Back at live time, or any Back in
     * debug builds, finishes through the activity on the main thread.
     */
    private void handleBackPress() {
        Moment now = this.controller.getModel().getMomentModel().moment;
        if (!DebugFlags.debug && !now.isLive()) {
            this.controller.getMomentController().skipToLive();
        }
        else {
            AppContext.getInstance().getMainThread().post(() -> finishActivity());
        }
    }

    /**
     * Runs on the controller thread. While the swipe panel is open, only key-down events act and
     * the stage never sees them. Otherwise the stage gets first refusal, and Back or a select key
     * is handled only if the stage declines it.
     */
    private void handleKeyEvent(KeyEvent event, long ms) {
        final int keyCode = event.getKeyCode();
        AndroidYoStage stage = this.controller.getGlHost().getStage();
        // Without a stage nothing can handle the key, so it is dropped.
        if (stage == null) {
            return;
        }

        if (!this.isStarted) {
            return;
        }
        if (this.isSwipeOpen()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    this.handleBackPress();
                }
                else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    AppContext.getInstance().getMainThread().post(() -> focusParentLocation());
                }
                else {
                    // Any other key while the panel is open swipes back to the first page.
                    StageController stageController = this.controller.getGlHost();
                    stageController.screen.getHud().getSwipeController().scrollToPage(0);
                }
            }
            return;
        }
        if (stage.onKeyEvent(event, ms)) {
            return;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                    keyCode == KeyEvent.KEYCODE_BUTTON_A ||
                    keyCode == KeyEvent.KEYCODE_ENTER ||
                    keyCode == KeyEvent.KEYCODE_BUTTON_THUMBR) {
                StageController stageController = this.controller.getGlHost();
                // Select keys open the second swipe page, which isSwipeOpen then reports as open.
                stageController.screen.getHud().getSwipeController().scrollToPage(1);
            }
            else if (keyCode == KeyEvent.KEYCODE_BACK) {
                this.handleBackPress();
            }
        }
    }

    /**
     * Throws when the HUD screen is absent. Its only caller reaches it after startScreen has set
     * isStarted.
     */
    private boolean isSwipeOpen() {
        HudStage screen = this.controller.getGlHost().screen;
        if (screen == null) {
            throw new RuntimeException("screen is null, most likely preload is not over yet, listen to it, myIsStartedInGlThread=" + this.isStarted + ", myIsDestroyRequested=" + this.isDestroyRequested);
        }
        // For example, cell 1 at velocity 0 or any negative velocity counts as open, while cell 1
        // with a positive velocity does not.
        ListScroller listScroller = screen.getHud().getSwipeController();
        int currentCell = listScroller.getCurrentCell();
        float velocity = listScroller.getVelocity();
        // resting on the second page, or moving back towards the first one
        boolean result = currentCell == 1 && velocity == 0 || velocity < 0;
        return result;
    }

    private Unit startScreenLoaded() {
        this.startScreen();
        return null;
    }

    /**
     * Runs on the controller thread. The focus manager's second event is routed to backListener,
     * which refocuses the current location in the parent fragment.
     */
    private Unit attachUiListener() {
        this.activeSubscription = (FocusManager) controller.getGlHost().getStage().getUiManager().getFocusManager();
        this.activeSubscription.getSecondEvent().add(backListener);
        return null;
    }

    /**
     * Guards against the fragment being destroyed between posting and running.
     */
    private Unit finishActivity() {
        if (this.isDestroyRequested) {
            return null;
        }
        this.getActivity().onBackPressed();
        return null;
    }

    private Unit focusParentLocation() {
        this.getParentMenuFragment().focusCurrentLocation();
        return null;
    }

    private void onStageReadyEvent(Event e) {
        onStageReady();
    }

    private void onBlurEvent(Event e) {
        this.refreshBlur();
    }

    /**
     * Marks the first frame so onActivityResult stops deferring, then continues startup through
     * showStartDialog.
     */
    private void onFirstFrameEvent(Event e) {
        firstFrameShown = true;
        this.showStartDialog();
    }

    private Unit closeParentMenu() {
        this.getParentMenuFragment().focusCurrentLocation();
        return null;
    }

    private void onBackEvent(Event e) {
        AppContext.getInstance().getMainThread().post(() -> closeParentMenu());
    }

    /**
     * Request code 2 is the code both organizer launchers use. The native window announced by
     * onPrepareLandscapeList is closed only if the controller still counts one open, and result
     * code 12 also opens the default store.
     */
    private void handleActivityResult(int requestCode, Intent data, int resultCode) {
        if (requestCode == 2) {
            this.handleSelectedLandscape(data);
            if (this.controller.getNativeWindowCounter() != 0) {
                this.onLandscapeLoaded();
            }
            if (resultCode == 12) {
                StoreLauncher.openDefaultStore(this.getActivity());
            }
        }
    }

    private static void runAfterEvent(Runnable r, Event event) {
        r.run();
    }

    private void showLoadError() {
        // Picks the dialog variant and error report by cause: native library failure first,
        // otherwise the resource error that onCreateView also checked.
        if (AppContext.rsLibLoadFailed) {
            IncompatibleDialog.create(this.requireActivity(), "tv-rslib").show();
            ErrorReporter.report(new RuntimeException("TV, Rslib load error reported"));
        }
        else {
            IncompatibleDialog.create(this.requireActivity(), "tv-res").show();
            ErrorReporter.report(new RuntimeException("TV, Resource NOT found dialog shown"));
        }
    }

    /**
     * Runs on the controller thread; a controller that is already disposing is left alone.
     */
    private Unit selectLandscape(String landscapeId) {
        if (controller.isDisposing()) {
            return null;
        }
        controller.openLandscape(landscapeId, false);
        return null;
    }

    private Unit openGeonameLocation(String geonameId) {
        if (this.isDestroyRequested) {
            return null;
        }
        LocationController locationController = this.controller.getModel().getLocation();
        // Skips reselecting when the intent names the location that is already resolved as
        // current.
        if (Assertions.areEqual(locationController.getResolvedId(), geonameId)) {
            return null;
        }
        this.controller.atomicSelectLocation(geonameId, false);
        return null;
    }

    private Unit noOp() {
        return null;
    }

    /**
     * Expects the intent's data string to be a JSON object holding geoname_id. The literal string
     * error, unparsable JSON or a missing key all leave the selection unchanged, and a found id is
     * selected on the controller thread.
     */
    private void handleViewIntent(Intent intent) {
        String geonameId = null;
        String data = intent.getDataString();
        if (Assertions.areEqual(data, "error")) {
            return;
        }
        try {
            JSONObject jso = new JSONObject(data);
            geonameId = JsonUtil.getString(jso, "geoname_id");
        }
        catch (JSONException e) {
            Log2.error(e);
        }
        if (geonameId == null) {
            return;
        }
        final String locationId = geonameId;
        this.controller.getThreadController().post(() -> openGeonameLocation(locationId));
    }

    /**
     * Activates the stage's focus manager so the GL UI starts taking focus; skipped after destroy.
     */
    private void prepareScreen() {
        if (this.isDestroyRequested) {
            return;
        }
        StageController stageController = this.controller.getGlHost();
        TvScreen screen = (TvScreen) stageController.screen;
        FocusManager uiManager = (FocusManager) stageController.getStage().getUiManager().getFocusManager();
        uiManager.activate();
        AppContext.getInstance().getMainThread().post(() -> noOp());
    }

    /**
     * Runs on the first landscape frame and makes the surface focusable. The uninstall dialog is
     * shown when four conditions hold: a licensed edition, outside development, a specific other
     * package installed and the alert option on. Otherwise startScreen is posted, and only that
     * branch sets isStarted.
     */
    public void showStartDialog() {
        if (this.isDestroyRequested) {
            return;
        }
        GLSurfaceView surfaceView = this.controller.getGlHost().renderer;
        surfaceView.setFocusable(true);
        surfaceView.setFocusableInTouchMode(true);
        if (AppRegistry.licenseType == EditionType.UNLIMITED && !DebugFlags.development && DeviceUtils.isPackageInstalled(this.getActivity(), "yo.app.free") && GeneralOptions.isShowUnlimitedVsFreeAlert()) {
            UninstallDialog.create(this.requireActivity()).show();
        }
        else {
            this.controller.getThreadController().post(() -> startScreenLoaded());
        }
        boolean development = DebugFlags.development;
    }

    @TargetApi(value = 23)
    public void requestPermissionsWithCallback(String[] permissions, PermissionResultListener callback) {
        this.permissionsHelper.requestPermissionsWithCallback(2, permissions, callback);
    }

    public AppBase getController() {
        return this.controller;
    }

    public BackStackController getNavigator() {
        return this.navigator;
    }

    /**
     * Assumes this fragment is nested in a TvHomeFragment; the cast fails otherwise.
     */
    public TvHomeFragment getParentMenuFragment() {
        this.getActivity().getFragmentManager();
        return (TvHomeFragment) this.getParentFragment();
    }

    public void onViewIntent(Intent intent) {
        if ("android.intent.action.VIEW".equalsIgnoreCase(intent.getAction())) {
            this.handleViewIntent(intent);
        }
    }

    /**
     * Closes the native window that onPrepareLandscapeList announced to the controller.
     */
    public void onLandscapeLoaded() {
        this.controller.closeNativeWindow();
    }

    /**
     * Returns true when the back stack had an entry to go back to, so callers can fall through to
     * default Back handling otherwise.
     */
    public boolean navigateBack() {
        if (this.navigator.back()) {
            return true;
        }
        return false;
    }

    public void onPrepareLandscapeList() {
        this.controller.beforeNativeWindowOpen();
    }

    /**
     * Applies a landscape chosen in an organizer to the selected location. The home provider
     * receives it when home is selected, otherwise the resolved location info does. Either way the
     * info is applied, recents are notified and pending updates are flushed before the controller
     * opens the landscape on its own thread.
     */
    void handleSelectedLandscape(Intent data) {
        // Null data or a missing selectedLandscapeId extra leaves everything unchanged.
        if (data == null) {
            return;
        }
        final String landscapeId = data.getStringExtra("selectedLandscapeId");
        if (landscapeId == null) {
            return;
        }
        GeneralOptions.markLandscapeSelected();
        // Every id marks a landscape as selected, but only ids starting with the checked prefix
        // are added to the stored selection list.
        if (landscapeId.indexOf("com.yowindow.") == 0) {
            GeneralOptions.addSelectedLandscape(landscapeId);
        }
        LocationController locationController = this.getController().getModel().getLocation();
        LocationManager locationManager = locationController.getLocationManager();
        LocationInfo info = LocationInfoCollection.getByIdOrThrow(locationManager.resolveId(locationController.getSelectedId()));
        if (locationController.isHomeSelected()) {
            locationManager.getHomeProvider().setLandscapeId(landscapeId);
        }
        else {
            info.setLandscapeId(landscapeId);
        }
        info.apply();
        locationManager.notifyRecentsChanged();
        locationManager.flushPendingUpdate();
        this.controller.getThreadController().post(() -> this.selectLandscape(landscapeId));
    }

    /**
     * Starts the TV organizer in selection mode with opening and camera disabled. The native
     * window is announced before launch, and the result returns to onActivityResult with request
     * code 2.
     */
    public void openLandscapeOrganizer(String selectedLandscapeId) {
        Intent intent = new Intent(this.getActivity(), TvLandscapeOrganizerActivity.class);
        intent.putExtra("openEnabled", false);
        intent.putExtra("selectedLandscapeId", selectedLandscapeId);
        intent.putExtra("extra_open_camera_enabled", false);
        intent.putExtra("extra_landscape_selection_mode", true);
        this.onPrepareLandscapeList();
        this.startActivityForResult(intent, 2);
    }

    /**
     * Same extras and request code as openLandscapeOrganizer, but launches the phone organizer
     * activity.
     */
    public void openPhoneLandscapeOrganizer(String selectedLandscapeId) {
        Intent intent = new Intent();
        intent.putExtra("openEnabled", false);
        intent.putExtra("selectedLandscapeId", selectedLandscapeId);
        intent.putExtra("extra_open_camera_enabled", false);
        intent.putExtra("extra_landscape_selection_mode", true);
        intent.setClass(this.getActivity(), LandscapeOrganizerActivity.class);
        this.onPrepareLandscapeList();
        this.startActivityForResult(intent, 2);
    }

    @TargetApi(value = 23)
    public void requestStoragePermission(PermissionResultListener resultListener) {
        this.permissionsHelper.requestPermissionsWithCallback(2, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, resultListener);
    }

    /**
     * Sets the controller's sound volume to a fifth of the stored volume, or to 0 while paused; a
     * stored 0.5 plays at 0.1.
     */
    public void updateBlur() {
        float v = SoundOptions.getVolume();
        v *= 0.2f;
        float blur = this.wasPaused ? 0 : v;
        this.controller.getSoundPlayer().setVolume(blur);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A result that arrives before the first landscape frame is held until the landscape-ready
        // signal fires once; after the first frame it runs immediately.
        final Runnable runnable = () -> TvFragment.this.handleActivityResult(requestCode, data, resultCode);
        if (!this.firstFrameShown) {
            this.controller.onLandscapeReadySignal.once((EventListener<Event>) event -> TvFragment.runAfterEvent(runnable, event));
        }
        else {
            runnable.run();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        final int orientation = newConfig.orientation;
        super.onConfigurationChanged(newConfig);
        // Only a real orientation change arms a one-shot layout listener. It ignores layouts that
        // keep the width captured now, say 1920. At the first layout with another width, say 1080,
        // it removes itself and dispatches layoutWaiter.
        if (this.lastOrientation != orientation) {
            this.lastOrientation = orientation;
            final View view = this.getView();
            final ViewTreeObserver vto = view.getViewTreeObserver();
            final int initialWidth = view.getWidth();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (view.getWidth() == initialWidth) {
                        return;
                    }
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    TvFragment.this.layoutWaiter.dispatch();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventLog.log("TvFragment.onCreate()");
        DeviceInfo.isTv = true;
        FragmentActivity activity = this.getActivity();
        this.permissionsHelper = new PermissionUiController(this);
        // When hosted by MainActivity rather than TvActivity, the fragment starts in that
        // activity's paused state, so the next onResume resumes the controller.
        if (!(activity instanceof TvActivity) && activity instanceof MainActivity) {
            this.wasPaused = ((MainActivity) activity).isPaused();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intent intent = this.getActivity().getIntent();
        View result = inflater.inflate(R.layout.tv_fragment, container, false);

        // A native library or resource load failure builds no controller. The error dialog waits
        // until the host model has loaded, and the lifecycle callbacks then see a null controller.
        if (AppContext.rsLibLoadFailed || AppContext.resourceError != null) {
            HostController.getInstance().loadModelWith(() -> showLoadError());
            return result;
        }

        this.splashView = result.findViewById(R.id.splash_view);

        FrameLayout contentView = (FrameLayout) result.findViewById(R.id.main_content);

        LaunchIntentParser intentParser = new LaunchIntentParser();
        try {
            // A bad launch intent only shows a toast; startup continues with whatever the parser
            // collected.
            intentParser.parseIntent(intent);
        }
        catch (YoActivityInputException e) {
            Toast.makeText(this.getActivity(), Localization.translate("Landscape load error"), Toast.LENGTH_SHORT).show();
        }
        this.controller = new TvAppController(this);
        this.controller.onViewAttached(container);
        this.controller.launchParams = intentParser;
        this.controller.setRole(3);
        // Signals are subscribed before onCreateApp and beginPreload, and the matching removals
        // are in onDestroy.
        this.controller.onHomeSignal.add(this.stageReadyListener);
        this.controller.onBlurChange.add(this.blurListener);
        this.controller.onLandscapeReadySignal.add(this.firstFrameListener);
        this.controller.onCreateApp();
        this.controller.beginPreload(contentView);
        // Built after the controller it wraps; a location id from the launch intent becomes its
        // root location.
        this.navigator = new BackStackController(this.controller);

        final String locationId = intentParser.getLocationId();
        if (locationId != null) {
            this.navigator.changeRootLocation(locationId);
        }

        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Flagged before the null check so posted work stops even when startup failed.
        this.isDestroyRequested = true;
        if (this.controller == null) {
            return;
        }
        // Teardown reverses onCreateView and onStageReady. The listeners, key listener and focus
        // subscription are detached before the navigator and controller are disposed.
        this.permissionsHelper.reset();
        this.permissionsHelper = null;
        this.controller.onHomeSignal.remove(this.stageReadyListener);
        this.controller.onBlurChange.remove(this.blurListener);
        this.controller.onLandscapeReadySignal.remove(this.firstFrameListener);
        StageController stageController = this.controller.getGlHost();
        if (stageController != null && stageController.renderer != null) {
            stageController.renderer.setOnKeyListener(null);
        }
        if (this.activeSubscription != null) {
            this.activeSubscription.getSecondEvent().removeListener(this.backListener);
            this.activeSubscription = null;
        }
        this.navigator.dispose();
        this.controller.dispose();
        this.controller = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log2.log("TvActivity.onPause()");
        if (this.isDestroyRequested) {
            return;
        }
        if (this.controller == null) {
            return;
        }
        this.wasPaused = true;
        this.controller.pause();
        // While preloading the controller is still paused, but the volume is left untouched.
        if (this.controller.isPreloading()) {
            return;
        }
        this.updateBlur();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are ignored unless a callback for request code 2 is waiting.
        if (!this.permissionsHelper.hasCallback(2)) {
            return;
        }
        this.permissionsHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log2.log("TvActivity.onResume()");
        if (this.isDestroyRequested) {
            return;
        }
        if (this.controller == null) {
            return;
        }
        // Without an earlier pause there is nothing to resume, so the first onResume after
        // creation normally does nothing.
        if (!this.wasPaused) {
            return;
        }
        this.wasPaused = false;
        this.controller.resume();
        if (this.controller.isPreloading()) {
            return;
        }
        this.updateBlur();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (this.controller == null) {
            return;
        }
        this.controller.start();
        Log2.log("TvActivity.onStart()");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.controller == null) {
            return;
        }
        this.controller.stop();
        Log2.log("TvActivity.onStop()");
    }
}
