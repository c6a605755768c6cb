/*
 * Holds the flat list of navigation rows and binds each one to a view with a single label. Rows
 * arrive whole through setItems. Every change of the items, of expansion or of the selected
 * location redraws all rows through notifyDataSetChanged. Clicks and focus gains go to the one
 * Listener. A label is marked selected while its row has focus, or when it is the location row
 * whose id equals the selected id.
 */
package yo.tv;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.device2.Assertions;
import yo.app.R;

/**
 * Rows of the TV navigation panel: search, the locations (home first, then recents), landscapes
 * and settings. A row's label shows only while the panel is expanded.
 */
public class TvNavigationAdapter extends RecyclerView.Adapter<TvNavigationAdapter.ItemViewHolder> {
    /**
     * Row kinds. Only KIND_LOCATION rows carry a location id and can be marked as the selected
     * location.
     */
    public static final int KIND_SEARCH = 0;
    public static final int KIND_LOCATION = 1;
    public static final int KIND_LANDSCAPES = 2;
    public static final int KIND_SETTINGS = 3;

    public static class Item {
        public final int kind;
        public final String locationId;
        public final String title;

        public Item(int kind, String locationId, String title) {
            this.kind = kind;
            this.locationId = locationId;
            this.title = title;
        }
    }

    public interface Listener {
        void onItemClick(Item item);

        void onItemFocus(Item item, View view);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        final LocationNavigationTextView label;
        /**
         * Set on each bind, so the click and focus handlers made once in the constructor act on
         * the row currently shown. It is null until the first bind.
         */
        Item item;

        ItemViewHolder(View view) {
            super(view);
            label = (LocationNavigationTextView) view.findViewById(R.id.navigation_label);
            view.setOnClickListener(v -> {
                if (item != null) listener.onItemClick(item);
            });
            view.setOnFocusChangeListener((v, hasFocus) -> {
                // Selection is worked out again on every focus change, so a selected location row
                // stays marked after it loses focus.
                label.setSelected(hasFocus || (item != null && item.kind == KIND_LOCATION && Assertions.areEqual(item.locationId, selectedLocationId)));
                if (hasFocus && item != null) listener.onItemFocus(item, v);
            });
        }
    }

    private final List<Item> items = new ArrayList<>();
    private final Listener listener;
    /**
     * Starts true. setExpanded ignores a repeat of the current value, so there is no needless full
     * rebind.
     */
    private boolean expanded = true;
    private String selectedLocationId;

    public TvNavigationAdapter(Listener listener) {
        this.listener = listener;
    }

    public void setItems(List<Item> newItems) {
        // The given rows are copied, so later changes to the caller's list do not reach the
        // adapter.
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public Item getItem(int position) {
        return items.get(position);
    }

    /**
     * Position of the location row with this id, or -1.
     */
    public int indexOf(String locationId) {
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            // The first match wins, so with duplicate ids the later rows are never found.
            if (item.kind == KIND_LOCATION && Assertions.areEqual(item.locationId, locationId)) {
                return i;
            }
        }
        return -1;
    }

    public void setExpanded(boolean expanded) {
        if (this.expanded == expanded) return;
        this.expanded = expanded;
        notifyDataSetChanged();
    }

    public void setSelectedLocationId(String locationId) {
        this.selectedLocationId = locationId;
        notifyDataSetChanged();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_navigation_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        Item item = items.get(position);
        holder.item = item;
        holder.label.setText(item.title);
        // INVISIBLE rather than GONE keeps the label's space, so rows keep their places when the
        // panel collapses.
        holder.label.setVisibility(expanded ? View.VISIBLE : View.INVISIBLE);
        holder.label.setSelected(holder.itemView.hasFocus() || (item.kind == KIND_LOCATION && Assertions.areEqual(item.locationId, selectedLocationId)));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
