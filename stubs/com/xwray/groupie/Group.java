// Stand-in for Group of Groupie (not served here): a run of list items that may be one item or a
// nesting of groups. Positions are counted over the flattened items.
package com.xwray.groupie;

public interface Group {
    int getItemCount();

    Item getItem(int position);

    /** Flattened position of the item in this group, or -1. */
    int getPosition(Item item);

    void registerGroupDataObserver(GroupDataObserver observer);

    void unregisterGroupDataObserver(GroupDataObserver observer);
}
