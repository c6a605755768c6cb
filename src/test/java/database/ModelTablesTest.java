/*
 * Runs under Robolectric against the database that AppHolder.getDatabase returns, once db() has
 * given AppContextHolder the application context. One test writes a showcase row, reads it back
 * equal to the values written, and clears the table. The other inserts landscape "l1" twice,
 * checks that one row remains holding the second call's values, and then removes it.
 */
package database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config2.AppContextHolder;
import store.HistoryRecord;
import store.ShowcaseEntity;

/**
 * The showcase and landscape tables the model keeps in the app database.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelTablesTest {

    private static AppHolder.ModelDatabase db() {
        // The context is set on every call, before getDatabase is reached.
        AppContextHolder.INSTANCE.setContext(RuntimeEnvironment.getApplication());
        return AppHolder.getDatabase();
    }

    @Test
    public void showcaseRowReadsBackAndClearEmptiesTheTable() {
        ShowcaseQueriesImpl showcase = db().locationRecordDao();
        // Clearing first means rows left by another test cannot raise the count above one.
        showcase.clear();
        showcase.track(7L, "2026-01-02T03:04:05", 3L, 0L, 1234L, "{\"groups\":[]}");
        List<ShowcaseEntity> rows = showcase.getSnapshot().executeAsList();
        assertEquals(1, rows.size());
        // The expected entity is built from the same six values passed to track, so every value
        // must come back as written.
        assertEquals(new ShowcaseEntity(7L, "2026-01-02T03:04:05", 3L, 0L, 1234L, "{\"groups\":[]}"), rows.get(0));
        showcase.clear();
        assertTrue(showcase.getSnapshot().executeAsList().isEmpty());
    }

    @Test
    public void landscapeRowIsReplacedByIdAndRemoved() {
        LandscapeQueriesImpl landscapes = db().historyLog();
        landscapes.insert("l1", 1L, 0L, 2L, 0L, null, null, null, 0L, 3L, 0L, 0L, null, "[]", null, 0L, 1L);
        // Same id as the first insert: the single row must then show isNew 0 and timestamp 99,
        // which only this call supplies. The open counter is 2 in both calls.
        landscapes.insert("l1", 0L, 1L, 2L, 0L, 99L, "{}", null, 5L, 3L, 0L, 6L, null, "[]", null, 1L, 2L);
        List<HistoryRecord> rows = landscapes.getHistory().executeAsList();
        assertEquals(1, rows.size());
        HistoryRecord r = rows.get(0);
        assertEquals(0L, r.isNew());
        assertEquals(Long.valueOf(99L), r.getTimestamp());
        assertEquals(2L, r.getOpenCounter());
        assertNull(r.getCustomJson());
        // Removing by id must leave the history empty.
        landscapes.remove("l1");
        assertTrue(landscapes.getHistory().executeAsList().isEmpty());
    }
}
