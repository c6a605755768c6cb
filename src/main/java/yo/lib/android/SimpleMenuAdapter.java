package yo.lib.android;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * A list adapter of plain text rows (debug menus): each item shows its label and carries an id.
 */
public class SimpleMenuAdapter extends ArrayAdapter<SimpleMenuAdapter.Item> {

    public static class Item {
        public final String label;
        public final String id;

        public Item(String label, String id) {
            this.label = label;
            this.id = id;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * An item whose id is read as value.
     */
    public static class SimpleMenuItem extends Item {
        public final String value;

        public SimpleMenuItem(String label, String value) {
            super(label, value);
            this.value = value;
        }
    }

    public SimpleMenuAdapter(Context context, int layoutId, int textViewId, Item[] items) {
        super(context, layoutId, textViewId, items);
    }
}
