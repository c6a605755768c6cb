// Stand-in for ExpandableGroup of Groupie (not served here): a header item followed by child
// groups that are shown only while the group is expanded. Group index 0 is the header; child i is
// group index i + 1.
package com.xwray.groupie;

import java.util.ArrayList;
import java.util.List;

public class ExpandableGroup extends NestedGroup {
    private final Group parent;
    private final List<Group> children = new ArrayList<>();
    private boolean isExpanded;

    public ExpandableGroup(Group expandableItem) {
        this(expandableItem, false);
    }

    /**
     * Unlike Groupie, whose constructor casts the header to ExpandableItem and hands it this group
     * through setExpandableGroup, this stub only registers as the header's observer, so a header
     * item is never told which group it opens and closes.
     */
    public ExpandableGroup(Group expandableItem, boolean isExpanded) {
        this.parent = expandableItem;
        this.isExpanded = isExpanded;
        expandableItem.registerGroupDataObserver(this);
    }

    @Override
    public Group getGroup(int position) {
        if (position == 0) {
            return parent;
        }
        if (!isExpanded) {
            throw new IndexOutOfBoundsException("Wanted group " + position + " of a collapsed group");
        }
        return children.get(position - 1);
    }

    @Override
    public int getGroupCount() {
        return 1 + (isExpanded ? children.size() : 0);
    }

    public int getChildCount() {
        return children.size();
    }

    @Override
    public int getPosition(Group group) {
        if (group == parent) {
            return 0;
        }
        if (!isExpanded) {
            return -1;
        }
        int index = children.indexOf(group);
        return index >= 0 ? index + 1 : -1;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean expanded) {
        if (expanded == isExpanded) {
            return;
        }
        if (expanded) {
            isExpanded = true;
            notifyItemRangeInserted(parent.getItemCount(), childItemCount());
        } else {
            int count = childItemCount();
            isExpanded = false;
            notifyItemRangeRemoved(parent.getItemCount(), count);
        }
    }

    public void add(Group group) {
        add(children.size(), group);
    }

    public void add(int index, Group group) {
        group.registerGroupDataObserver(this);
        children.add(index, group);
        if (isExpanded) {
            notifyItemRangeInserted(getItemCountBeforeGroup(index + 1), group.getItemCount());
        }
    }

    public void remove(Group group) {
        int index = children.indexOf(group);
        if (index < 0) {
            return;
        }
        int start = isExpanded ? getItemCountBeforeGroup(index + 1) : -1;
        children.remove(index);
        group.unregisterGroupDataObserver(this);
        if (start >= 0) {
            notifyItemRangeRemoved(start, group.getItemCount());
        }
    }

    private int childItemCount() {
        int count = 0;
        for (Group child : children) {
            count += child.getItemCount();
        }
        return count;
    }
}
