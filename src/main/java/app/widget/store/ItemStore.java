package app.widget.store;

import async.a_2;
import async.e_2;

/**
 * Store interface for widget items; extends e_2 and hands results back through a_2.
 */
public interface ItemStore extends e_2 {

    void updateEntry(String entryId, String key);

    a_2<AppdataFile> getItems();
}
