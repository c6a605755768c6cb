// Stand-in for GroupDataObserver of Groupie (not served here): told of changes of a group's
// flattened items, in that group's own positions.
package com.xwray.groupie;

public interface GroupDataObserver {
    void onChanged(Group group);

    void onItemRangeInserted(Group group, int positionStart, int itemCount);

    void onItemRangeRemoved(Group group, int positionStart, int itemCount);

    void onItemChanged(Group group, int position);
}
