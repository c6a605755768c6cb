package app.widget.store;

import async.a_2;
import async.e_2;

/**
 * Registry of named entries that can be renamed, listed or deleted.
 */
public interface EntryRegistry extends e_2 {

    void rename(String oldName, String newName);

    a_2<LocationRegistry> getEntries();

    void delete(String value);
}
