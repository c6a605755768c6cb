/*
 * One method that builds a MapView for a given Android activity.
 */
package screens;

import android.app.Activity;

import app.map2.MapView;

public interface ViewFactory {
    MapView createScreen(Activity activity);
}
