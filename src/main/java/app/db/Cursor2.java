/*
 * Closeable row cursor: next advances, getters read columns by index.
 */
package app.db;

import java.io.Closeable;

public interface Cursor2 extends Closeable {

    String getString(int idx);

    Long getLong(int idx);

    boolean next();
}
