/*
 * Transactional store that updates an entry's key and queries JSON maps by key.
 */
package app.widget.store;

import com.squareup.sqldelight.Query;
import com.squareup.sqldelight.Transacter;

public interface EntryFinder extends Transacter {

    void updateEntry(String entryId, String key);

    Query<JsonMap> get(String key);
}
