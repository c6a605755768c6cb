/*
 * Transactional registry that renames and deletes entries and queries them as location registries
 * or store records.
 */
package app.widget.store;

import com.squareup.sqldelight.Query;
import com.squareup.sqldelight.Transacter;

public interface EntryRegistry extends Transacter {

    void rename(String oldName, String newName);

    Query<LocationRegistry> getEntries();

    void delete(String value);

    Query<StoreRecord> selectAll();
}
