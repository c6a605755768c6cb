// Stand-in for ExpandableItem of Groupie (not served here): the header item of an
// ExpandableGroup, told which group it opens and closes.
package com.xwray.groupie;

public interface ExpandableItem {
    void setExpandableGroup(ExpandableGroup onToggleListener);
}
