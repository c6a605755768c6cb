/*
 * Supplies a PendingIntent on demand through its single build method.
 */
package app.widget;

import android.app.PendingIntent;

public interface PendingIntentBuilder {
    PendingIntent build();
}
