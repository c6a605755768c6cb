package app.widget.store;
import app.datetime.LocationRecord;

import async.a_2;
import async.e_2;

/**
 * Tracks snapshot values by key; clear drops what track has added.
 */
public interface SnapshotTracker extends e_2 {
    void track(
            long value,
            String key,
            long timeA,
            long timeB,
            long milliseconds,
            String label
    );

    a_2<LocationRecord> getSnapshot();

    void clear();
}
