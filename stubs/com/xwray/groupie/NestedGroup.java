// Stand-in for NestedGroup of Groupie (not served here): a group made of child groups, which
// flattens their items and passes their changes on to its own observers at the right positions.
package com.xwray.groupie;

import java.util.ArrayList;
import java.util.List;

public abstract class NestedGroup implements Group, GroupDataObserver {
    private final List<GroupDataObserver> observers = new ArrayList<>();

    /** The shown child group at this index. */
    public abstract Group getGroup(int position);

    /** How many child groups are shown. */
    public abstract int getGroupCount();

    /** Index of a shown child group, or -1. */
    public abstract int getPosition(Group group);

    @Override
    public int getItemCount() {
        int count = 0;
        for (int i = 0; i < getGroupCount(); i++) {
            count += getGroup(i).getItemCount();
        }
        return count;
    }

    @Override
    public Item getItem(int position) {
        int previous = 0;
        for (int i = 0; i < getGroupCount(); i++) {
            Group group = getGroup(i);
            int size = group.getItemCount();
            if (position < previous + size) {
                return group.getItem(position - previous);
            }
            previous += size;
        }
        throw new IndexOutOfBoundsException("Wanted item at " + position + " but there are only " + getItemCount() + " items");
    }

    @Override
    public int getPosition(Item item) {
        int previous = 0;
        for (int i = 0; i < getGroupCount(); i++) {
            Group group = getGroup(i);
            int position = group.getPosition(item);
            if (position >= 0) {
                return previous + position;
            }
            previous += group.getItemCount();
        }
        return -1;
    }

    /** Flattened position of the first item of the shown child group at this index. */
    protected int getItemCountBeforeGroup(int groupIndex) {
        int count = 0;
        for (int i = 0; i < groupIndex; i++) {
            count += getGroup(i).getItemCount();
        }
        return count;
    }

    @Override
    public void registerGroupDataObserver(GroupDataObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    @Override
    public void unregisterGroupDataObserver(GroupDataObserver observer) {
        observers.remove(observer);
    }

    protected void notifyChanged() {
        for (GroupDataObserver o : new ArrayList<>(observers)) {
            o.onChanged(this);
        }
    }

    protected void notifyItemRangeInserted(int positionStart, int itemCount) {
        if (itemCount <= 0) {
            return;
        }
        for (GroupDataObserver o : new ArrayList<>(observers)) {
            o.onItemRangeInserted(this, positionStart, itemCount);
        }
    }

    protected void notifyItemRangeRemoved(int positionStart, int itemCount) {
        if (itemCount <= 0) {
            return;
        }
        for (GroupDataObserver o : new ArrayList<>(observers)) {
            o.onItemRangeRemoved(this, positionStart, itemCount);
        }
    }

    protected void notifyItemChanged(int position) {
        for (GroupDataObserver o : new ArrayList<>(observers)) {
            o.onItemChanged(this, position);
        }
    }

    // Changes inside a child group: passed on only while that child is shown.

    @Override
    public void onChanged(Group group) {
        notifyChanged();
    }

    @Override
    public void onItemRangeInserted(Group group, int positionStart, int itemCount) {
        int index = getPosition(group);
        if (index >= 0) {
            notifyItemRangeInserted(getItemCountBeforeGroup(index) + positionStart, itemCount);
        }
    }

    @Override
    public void onItemRangeRemoved(Group group, int positionStart, int itemCount) {
        int index = getPosition(group);
        if (index >= 0) {
            notifyItemRangeRemoved(getItemCountBeforeGroup(index) + positionStart, itemCount);
        }
    }

    @Override
    public void onItemChanged(Group group, int position) {
        int index = getPosition(group);
        if (index >= 0) {
            notifyItemChanged(getItemCountBeforeGroup(index) + position);
        }
    }
}
