/*
 * Contract for a view that can be shown, refreshed, released and cleared, reports a ToggleState,
 * and takes a header view.
 */
package ui.callbacks;

import android.view.View;

import app.actionmode.ToggleState;

public interface ViewCallbacks {

    void show();

    void refresh();

    void release();

    void clear();

    ToggleState getState();

    void setHeaderView(View headerView);
}
