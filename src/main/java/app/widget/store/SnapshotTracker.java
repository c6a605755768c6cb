/*
 * Transactional tracker that records keyed, labeled values with two timestamps and a millisecond
 * duration, returns LocationRecord snapshots and can clear them.
 */
package app.widget.store;
import app.datetime.LocationRecord;

import com.squareup.sqldelight.Query;
import com.squareup.sqldelight.Transacter;

public interface SnapshotTracker extends Transacter {
    void track(
            long value,
            String key,
            long timeA,
            long timeB,
            long milliseconds,
            String label
    );

    Query<LocationRecord> getSnapshot();

    void clear();
}
