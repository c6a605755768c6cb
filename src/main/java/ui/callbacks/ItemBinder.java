/*
 * Callback contract for a list of landscape items: checking whether an item at a position is
 * loaded, binding it, loading its image into an ImageView, and removing it.
 */
package ui.callbacks;

import android.widget.ImageView;

import app.actionmode.LandscapeViewItem;

public interface ItemBinder {

    boolean isItemLoaded(int position, LandscapeViewItem item);

    void bindItem(int position, LandscapeViewItem item);

    void loadImage(int position, LandscapeViewItem item, ImageView targetView);

    void removeItem(LandscapeViewItem item);

}
