/*
 * Keeps an ordered list of navigation items whose last entry is the top, so push appends and pop
 * removes from the end, while the first entry stays reachable for removeBottom. Each pop that
 * removes an item dispatches a PopEvent through the popped signal. The event carries the item now
 * on top, or null once the list is empty, so listeners learn where to return. Items compare by
 * key, and location items also by their location id.
 */
package app.backstack;

import java.util.LinkedList;
import java.util.List;

import app.device2.Assertions;
import app.config2.Log2;
import app.math.AppUtil;
import rs.lib.mp.event.Signal;
import rs.lib.mp.event.Event;

/**
 * Last-in-first-out stack of navigation items.
 * Dispatches a pop event carrying the new top item (or null when the stack becomes empty).
 */
public class BackStack {
    /**
     * We use list instead of simple stack because we want to have access to the bottom item.
     */
    private List<Item> items = new LinkedList<>();
    /**
     * Listeners get a BackStack.PopEvent after each pop that removed an item; a pop on an empty
     * stack dispatches nothing.
     */
    public Signal popped = new Signal<>();

    public void clear() {
        AppUtil.flushQueue();
        Log2.print("YoBackStack", "clear");
        this.items.clear();
    }

    public Item peek() {
        return this.items.isEmpty() ? null : this.items.get(this.items.size() - 1);
    }

    public boolean isEmpty() {
        return this.items.isEmpty();
    }

    /**
     * Returns false without dispatching when nothing was removed; otherwise the event is sent
     * after removal, so peek inside a listener already sees the new top.
     */
    public boolean pop() {
        AppUtil.flushQueue();
        Log2.printf("YoBackStack", "popItem: count=%d", this.items.size());
        if (this.items.isEmpty()) {
            return false;
        }
        this.items.remove(this.items.size() - 1);
        Item item = null;
        if (!this.items.isEmpty()) {
            item = this.items.get(this.items.size() - 1);
        }
        PopEvent event = new PopEvent(item);
        this.popped.dispatch(event);
        return true;
    }

    /**
     * An item equal to the current top is ignored, so pushing location x twice leaves one entry;
     * equal items separated by other items are still both kept.
     */
    public void push(Item item) {
        AppUtil.flushQueue();
        int count = this.items.size();
        Log2.printf("YoBackStack", "putItem: %s", item);
        if (!this.items.isEmpty() && this.items.get(this.items.size() - 1).equals(item)) {
            return;
        }
        this.items.add(item);
        Log2.printf("YoBackStack", "putItem: items before %d, after %d", count, this.items.size());
    }

    /**
     * The list must not be empty here, because LinkedList.remove(0) throws
     * IndexOutOfBoundsException on an empty list.
     */
    public void removeBottom() {
        Log2.print("YoBackStack", "removeBottomItem");
        this.items.remove(0);
    }

    public static class PopEvent extends Event {
        public Item item;

        public PopEvent(Item item) {
            super(Event.Companion.defaultType());
            this.item = item;
        }
    }

    public static class Item {
        public String key;

        public Item(String key) {
            this.key = key;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (this == obj) {
                return true;
            }
            Item item = (Item) obj;
            if (!this.key.equals(item.key)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return this.key;
        }
    }

    public static class LocationItem extends Item {
        public String locationId;

        public LocationItem(String locationId) {
            super("location");
            Assertions.notNull(locationId, "locationId can't be null");
            this.locationId = locationId;
        }

        @Override
        public boolean equals(Object obj) {
            // The base check compares keys first, so a LocationItem only matches another item
            // keyed location that has the same id.
            if (!super.equals(obj)) {
                return false;
            }
            if (!(obj instanceof LocationItem)) {
                return false;
            }
            LocationItem otherItem = (LocationItem) obj;
            return this.locationId.equals(otherItem.locationId);
        }

        @Override
        public String toString() {
            return super.toString() + String.format(", location=%s", this.locationId);
        }
    }
}
