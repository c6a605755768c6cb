package yo.host.ui.location.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ServerConfig;

/**
 * System search suggestions: a query of two letters is answered with an empty suggestion cursor,
 * without asking the location server.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationSuggestionProviderTest {

    @Test
    public void twoLetterQueryGivesNoSuggestions() {
        // no server listens here: a request would end in an error row, not an empty cursor
        ServerConfig.setLocationServerUrl("http://127.0.0.1:9");
        LocationSuggestionProvider provider = new LocationSuggestionProvider();
        Uri uri = Uri.parse("content://yo.app.locationsuggestions/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/Lo");

        Cursor cursor = provider.query(uri, null, null, null, null);

        assertNotNull(cursor);
        assertEquals(0, cursor.getCount());
        assertEquals(BaseColumns._ID, cursor.getColumnNames()[0]);
        assertEquals(SearchManager.SUGGEST_COLUMN_TEXT_1, cursor.getColumnNames()[1]);
    }
}
