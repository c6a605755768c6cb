package app.comments

import com.xwray.groupie.ExpandableGroup

/**
 * A comment row with its replies under it: the row is the group's header, the replies (rows of
 * the header's child comments, a nested group for a reply that has replies of its own) are shown
 * while the group is expanded.
 */
class ExpandableNode(val header: CommentItem) : ExpandableGroup(header) {
    init {
        for (child in header.item.children) {
            val item = CommentItem(header.item, child, header.depth + 1, header.callback, this)
            if (child.children.isEmpty()) {
                add(item)
            } else {
                val group = ExpandableNode(item)
                item.setExpandableGroup(group)
                group.isExpanded = true
                add(group)
            }
        }
    }
}
