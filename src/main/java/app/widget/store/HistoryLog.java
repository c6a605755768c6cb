/*
 * Transactional log of timed history entries, added by id with timing, distance and metadata
 * columns, removed by id and queried back as HistoryEntry rows.
 */
package app.widget.store;

import com.squareup.sqldelight.Query;
import com.squareup.sqldelight.Transacter;

public interface HistoryLog extends Transacter {
    /**
     * Only speed is a boxed Long, so it is the one numeric column that can be passed as null.
     */
    void insert(
            String id,
            long startedAt,
            long endedAt,
            long totalTime,
            long moveTime,
            Long speed,
            String title,
            String details,
            long distance,
            long duration,
            long recordedAt,
            long syncedAt,
            String sportCode,
            String activityKey,
            String payload,
            long updatedAt,
            long deletedAt
    );

    void remove(String id);

    Query<HistoryEntry> getHistory();
}
