package app.widget.store;

import async.a_2;
import async.e_2;

/**
 * Looks up JSON data by key, returning it through a_2 rather than directly.
 */
public interface EntryFinder extends e_2 {

    void updateEntry(String entryId, String key);

    a_2<JsonMap> get(String key);
}
