/*
 * Abstract source of landscape view items that can be listed, matched by name, deleted, checked
 * for activity and loaded asynchronously, with the loaded item handed to a callback.
 */
package app.model;

import java.util.List;

import app.actionmode.LandscapeViewItem;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public abstract class ItemSource {
    public abstract boolean hasName(String name);

    public abstract boolean deleteItem(LandscapeViewItem item);

    public abstract boolean isActive();

    public abstract List<LandscapeViewItem> getItems();

    /**
     * The consumer receives the loaded item rather than a return value, so callers continue their
     * work inside the callback.
     */
    public abstract void loadAsync(LandscapeViewItem item, Function1<? super LandscapeViewItem, Unit> consumer);
}
