/*
 * Adds extra content or click handlers to remote views before they are shown.
 */
package app.widget.forecast;

import android.widget.RemoteViews;

public interface ViewsDecorator {
   void decorate(RemoteViews views);
}
