/*
 * Checks that data written through one AppDatabase can be read through a second one opened on the
 * same SQLite file name. open builds a driver from the schema and records it, and the @After step
 * closes every driver a test opened, including the reopened one.
 */
package app.database;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.widget.store.AppdataFile;
import app.widget.store.JsonMap;
import app.widget.store.StoreRecord;
import sqlite.SqliteDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    /**
     * Every driver opened during a test, kept so each one can be closed afterwards.
     */
    private final List<SqliteDriver> drivers = new ArrayList<>();

    private AppDatabase open(String name) {
        SqliteDriver driver = new SqliteDriver(AppDatabase.getSchema(), RuntimeEnvironment.getApplication(), name);
        drivers.add(driver);
        return new AppDatabase(driver);
    }

    @After
    public void close() {
        for (SqliteDriver driver : drivers) driver.close();
    }

    @Test
    public void jsonStoredInTheDatabaseFileReadsBackAfterReopening() {
        AppDatabase db = open("test.db");
        assertNull(db.getJsonMapQueries().get("location").executeAsOneOrNull());
        db.getJsonMapQueries().updateEntry("location", "{\"a\":1}");
        // Writes the same key a second time, so only {"a":2} must read back later.
        db.getJsonMapQueries().updateEntry("location", "{\"a\":2}");
        db.getEntryRegistry().rename("gn:1", "{\"id\":\"gn:1\"}");
        db.appdataFileDao().insert("appdata/x.bin", "2030-01-01T00:00:00");

        // Reopening by name reads the same file, so the latest JSON row, the single location
        // record and the appdata path must all come back.
        AppDatabase again = open("test.db");
        JsonMap row = again.getJsonMapQueries().get("location").executeAsOne();
        assertEquals("{\"a\":2}", row.getValue());
        List<StoreRecord> locations = again.getLocationQueries().selectAll().executeAsList();
        assertEquals(1, locations.size());
        assertEquals("gn:1", locations.get(0).getId());
        List<AppdataFile> files = again.appdataFileDao().getAll();
        assertEquals("appdata/x.bin", files.get(0).getPath());
    }
}
