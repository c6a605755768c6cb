package app.comments

import com.xwray.groupie.ExpandableGroup

/**
 * A comment row with its replies under it: the row is the group's header, the replies are shown
 * while the group is expanded.
 */
class ExpandableNode(val header: CommentItem) : ExpandableGroup(header)
