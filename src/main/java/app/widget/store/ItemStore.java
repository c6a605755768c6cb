package app.widget.store;

import com.squareup.sqldelight.Query;
import com.squareup.sqldelight.Transacter;

/**
 * Store interface for widget items; extends Transacter and hands results back through a_2.
 */
public interface ItemStore extends Transacter {

    void updateEntry(String entryId, String key);

    Query<AppdataFile> getAllEntries();
}
