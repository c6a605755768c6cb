/*
 * Single-method callback told when the landscape item at a given position changes.
 */
package ui.callbacks;

import app.actionmode.LandscapeViewItem;

public interface ItemUpdater {
    void onItemChanged(int position, LandscapeViewItem item);
}
