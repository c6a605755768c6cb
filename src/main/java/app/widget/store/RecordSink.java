/*
 * Transactional sink that adds timed records with an id and message, queries them back and
 * flushes.
 */
package app.widget.store;

import com.squareup.sqldelight.Query;
import com.squareup.sqldelight.Transacter;

public interface RecordSink extends Transacter {

    void addRecord(
            long durationMs,
            long startedAtMs,
            String recordId,
            String message
    );


    Query<LandscapeGroup> getRecords();

    void flush();
}
