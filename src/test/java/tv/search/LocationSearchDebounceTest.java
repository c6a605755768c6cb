/*
 * Checks the TV location search fragment's handling of typed queries. The test starts
 * TvSearchActivity with a location server url and a language passed as extras, runs the main
 * looper until its fragment is in place, and then calls the fragment's query callback directly.
 * Robolectric's paused main looper is moved forward by exact amounts, so the debounce timing is
 * checked without real waiting.
 */
package tv.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import app.HostApplication;
import yo.app.R;
import yo.tv.TvSearchActivity;

/**
 * TV location search: queries under 3 characters are not searched (a hint shows instead), and
 * typing is debounced: only the last query typed within 300 ms starts a search.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class LocationSearchDebounceTest {
    @After
    public void resetHost() throws Exception {
        // Host state is reset after every test, so later tests do not inherit what this one set
        // up.
        yo.app.start.HostTestSupport.resetHost();
    }

    @Test
    public void shortQueriesAreSkippedAndTypingIsDebounced() throws Exception {
        // The host must be ready before the activity is built, because the activity reads from it
        // while it is being created.
        yo.app.start.HostTestSupport.waitForHost();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TvSearchActivity.class);
        // A closed local port: the search fails without reaching any server.
        intent.putExtra("extraLocationServerUrl", "http://127.0.0.1:9");
        intent.putExtra("extraLanguage", "en");
        ActivityController<TvSearchActivity> controller = Robolectric.buildActivity(TvSearchActivity.class, intent);
        // The theme is set before setup, so it is already in place when onCreate inflates the
        // views.
        controller.get().setTheme(R.style.YoTvTheme);
        controller.setup();
        // Runs the work posted during setup, so the fragment is attached before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        TvSearchActivity activity = controller.get();
        LocationSearchFragment fragment = (LocationSearchFragment) activity.getFragmentManager().findFragmentById(R.id.main_dock);

        // A 2-character query makes the callback return false.
        assertFalse(fragment.onQueryChange("ab"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_underline_hint).getVisibility());

        // Typing starts at a clock time of 0 ms here; "ber" would run at 300 ms if nothing else
        // were typed.
        assertTrue(fragment.onQueryChange("ber"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // At 100 ms, "berl" replaces the pending "ber" and its own search is now due at 400 ms.
        assertTrue(fragment.onQueryChange("berl"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // The clock is at 350 ms, past the point where "ber" would have run, so an empty list
        // shows that "ber" was dropped.
        assertEquals("no search within 300 ms of typing", 0, fragment.getResultsAdapter().size());
        // The clock reaches 410 ms, past the 400 ms at which "berl" is due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        // One search started: its "Loading..." row.
        assertEquals(1, fragment.getResultsAdapter().size());
    }
}
