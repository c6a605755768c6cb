package app.widget.store;

import async.a_2;
import async.e_2;

/**
 * Collects timed records; flush is the separate step that ends a batch of addRecord calls.
 */
public interface RecordSink extends e_2 {

    void addRecord(
            long durationMs,
            long startedAtMs,
            String recordId,
            String message
    );


    a_2<LandscapeGroup> getRecords();

    void flush();
}
