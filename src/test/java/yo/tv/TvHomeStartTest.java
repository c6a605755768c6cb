package yo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewRootImpl;

import androidx.leanback.app.RowsFragment;
import androidx.leanback.widget.Row;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.core.HostController;
import app.main.AppBase;
import app.location.LocationInfoCollection;
import render.GlFrameDriver;
import rs.lib.gl.ui.FocusManager;
import yo.lib.gl.stage.LandscapeHost;
import yo.lib.mp.gl.landscape.core.Landscape;
import tv.search.LocationSearchFragment;
import yo.app.R;
import yo.app.start.HostTestSupport;

/**
 * The TV launcher activity on a television hosts the TV home: its navigation rows (search, the
 * home location, landscapes, settings) and the landscape screen beside them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = app.HostApplication.class, qualifiers = "television")
public class TvHomeStartTest {
    @BeforeClass
    public static void startServers() throws Exception {
        weatherserver.WeatherServer.start();
    }

    @AfterClass
    public static void stopServers() {
        weatherserver.WeatherServer.stop();
    }

    @After
    public void resetHost() throws Exception {
        HostTestSupport.resetHost();
    }

    @Test
    public void tvHomeShowsItsRows() throws Exception {
        HostController host = HostTestSupport.waitForHost();
        TvActivity activity = Robolectric.buildActivity(TvActivity.class).setup().get();
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        TvHomeFragment home = (TvHomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
        assertNotNull(home);
        TvFragment content = (TvFragment) home.getChildFragmentManager().findFragmentById(R.id.tv_content_dock);
        assertNotNull(content.getController());
        RecyclerView list = activity.findViewById(R.id.navigation_list);
        TvNavigationAdapter rows = (TvNavigationAdapter) list.getAdapter();
        assertEquals(4, rows.getItemCount());
        assertEquals(TvNavigationAdapter.KIND_SEARCH, rows.getItem(0).kind);
        String homeId = host.getModel().getLocationManager().resolveId("#home");
        assertEquals(homeId, rows.getItem(1).locationId);
        assertTrue(rows.getItem(1).title.startsWith(LocationInfoCollection.getByIdOrThrow(homeId).getName()));
        assertEquals(TvNavigationAdapter.KIND_LANDSCAPES, rows.getItem(2).kind);
        assertEquals(TvNavigationAdapter.KIND_SETTINGS, rows.getItem(3).kind);
    }

    /** Under NATIVE graphics the window starts in touch mode, as a phone's; the first D-pad key leaves it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dpadLeftOpensTheNavigationPanelAndItsRowsTakeCenter() throws Exception {
        HostTestSupport.waitForHost();
        ActivityController<TvActivity> tv = Robolectric.buildActivity(TvActivity.class).setup();
        tv.windowFocusChanged(true);
        TvActivity activity = tv.get();
        TvHomeFragment home = (TvHomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
        TvFragment content = (TvFragment) home.getChildFragmentManager().findFragmentById(R.id.tv_content_dock);
        AppBase app = content.getController();
        GlFrameDriver driver = new GlFrameDriver(app.getGlHost().getRenderer(), 1280, 720);
        driver.start();
        try {
            // The screen has started once a control of its HUD has the focus.
            long end = System.currentTimeMillis() + 30_000;
            while (driver.call(() -> app.getGlHost().getStageOrNull() == null
                    || ((FocusManager) app.getGlHost().getStage().getUiManager().getFocusManager()).getFocused() == null)) {
                assertTrue("TV screen started", System.currentTimeMillis() < end);
                idle(driver);
            }
            TvNavigationFragment navigation = (TvNavigationFragment) home.getChildFragmentManager().findFragmentById(R.id.tv_navigation_dock);
            assertFalse(navigation.isShown());
            // The remote's keys come through the window. The first leaves touch mode and puts the
            // focus on the landscape's GL view, whose key listener hands the next to the HUD:
            // DOWN moves the HUD's focus off the day tile.
            FocusManager hud = driver.call(() -> (FocusManager) app.getGlHost().getStage().getUiManager().getFocusManager());
            Object tile = driver.call(hud::getFocused);
            press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
            press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
            idle(driver);
            assertNotSame(tile, driver.call(hud::getFocused));
            // LEFT moves the focus left until it reaches the panel.
            for (int i = 0; i < 10 && !navigation.isShown(); i++) {
                press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
                for (int frame = 0; frame < 5; frame++) idle(driver);
            }
            assertTrue("navigation shown", navigation.isShown());
            // The focus is on the list's first row; DOWN moves it to the home row, UP back.
            assertEquals(TvNavigationAdapter.KIND_SEARCH, focusedRow(activity, navigation).kind);
            press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
            assertEquals(TvNavigationAdapter.KIND_LOCATION, focusedRow(activity, navigation).kind);
            press(activity, KeyEvent.KEYCODE_DPAD_UP);
            // CENTER on the search row opens the location search.
            press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
            idle(driver);
            Intent search = shadowOf(activity).getNextStartedActivity();
            assertNotNull("search started", search);
            assertEquals(TvSearchActivity.class.getName(), search.getComponent().getClassName());
        } finally {
            driver.stop();
        }
    }

    private static void idle(GlFrameDriver driver) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        driver.drawFrame();
    }

    /**
     * A key of the remote, down and up, through the window's input stages as Android hands it on:
     * they leave touch mode on a D-pad key and move the focus on the arrows.
     */
    private static void press(TvActivity activity, int keyCode) {
        ViewRootImpl window = activity.getWindow().getDecorView().getViewRootImpl();
        window.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        window.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TvNavigationAdapter.Item focusedRow(TvActivity activity, TvNavigationFragment navigation) {
        RecyclerView list = navigation.getListView();
        View row = activity.getWindow().getDecorView().findFocus();
        return ((TvNavigationAdapter) list.getAdapter()).getItem(list.getChildAdapterPosition(row));
    }

    /**
     * A place found in the TV search and a landscape picked in the organizer, each returned to the
     * TV home as those screens return them: the landscape screen follows both, and the landscape's
     * content loads without error (an error there logs the whole log on every timer tick).
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void searchAndLandscapePicksAreShown() throws Exception {
        HostTestSupport.waitForHost();
        ActivityController<TvActivity> tv = Robolectric.buildActivity(TvActivity.class).setup();
        TvActivity activity = tv.get();
        TvHomeFragment home = (TvHomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
        AppBase app = home.getContentFragment().getController();
        GlFrameDriver driver = new GlFrameDriver(app.getGlHost().getRenderer(), 960, 540);
        driver.start();
        runUntil(app::isLaunched);
        TvNavigationFragment navigation = (TvNavigationFragment) home.getChildFragmentManager().findFragmentById(R.id.tv_navigation_dock);
        TvNavigationAdapter rows = (TvNavigationAdapter) navigation.getListView().getAdapter();

        navigation.onItemClick(rows.getItem(0));
        Intent searchIntent = shadowOf(activity).getNextStartedActivity();
        tv.pause();
        Activity search = Robolectric.buildActivity(TvSearchActivity.class, searchIntent).setup().get();
        LocationSearchFragment searchFragment = (LocationSearchFragment) search.getFragmentManager().findFragmentById(R.id.main_dock);
        searchFragment.onQueryChange("Berlin");
        runUntil(() -> searchFragment.getResultsAdapter().size() > 0
                && ((Row) searchFragment.getResultsAdapter().get(0)).getHeaderItem().getName().startsWith("Berlin"));
        Row berlin = (Row) searchFragment.getResultsAdapter().get(0);
        RowsFragment results = (RowsFragment) searchFragment.getChildFragmentManager().findFragmentById(androidx.leanback.R.id.lb_results_frame);
        results.getOnItemViewClickedListener().onItemClicked(null, berlin.getHeaderItem(), null, berlin);
        runUntil(search::isFinishing);
        shadowOf(activity).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        tv.resume();
        runUntil(() -> "gn:2950159".equals(driver.call(() -> app.getModel().getLocation().getResolvedId())));

        LandscapeHost landscapes = driver.call(() -> app.getGlHost().getLandscapeController().getLandscapeHost());
        Landscape before = driver.call(landscapes::getLandscape);
        navigation.onItemClick(rows.getItem(rows.getItemCount() - 2));
        Intent organizer = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(organizer, Activity.RESULT_OK, new Intent().putExtra("selectedLandscapeId", "com.yowindow.ocean"));
        assertEquals("com.yowindow.ocean", LocationInfoCollection.getByIdOrThrow("gn:2950159").getLandscape());
        runUntil(() -> driver.call(() -> landscapes.getLandscape() != before && landscapes.getLandscape().getContentTask().isFinished()));
        assertNull(driver.call(() -> landscapes.getLandscape().getContentTask().getError()));
        driver.stop();
    }

    private static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) run(50);
        assertTrue(done.getAsBoolean());
    }
}
