/*
 * Mutable node of a comment tree holding the message, author, nesting level and child nodes; the
 * tree builders fill its fields and link children.
 */
package app.comments2

import org.apache.commons.lang3.builder.HashCodeBuilder
import yo.comments.api.commento.model.Commenter

class CommentNode {
    var repliesCount: Int = 0
    var parentHex: String? = null
    var moderator: Boolean = false
    var message: CharSequence = ""
    var author: Commenter = Commenter("Vasja Pupkin")
    var children: List<CommentNode> = emptyList()
    var hex: String = ""
    var level: Int = 1

    /**
     * Appends in place when children is already a mutable list; otherwise copies the current items
     * into a new ArrayList, adds the item and stores that list.
     */
    fun addChild(item: CommentNode) {
        val c = children
        if (c is MutableList<CommentNode>) {
            c.add(item)
        } else {
            val list = ArrayList<CommentNode>(children.size + 1)
            list.addAll(c)
            list.add(item)
            children = list
        }
    }

    fun hasReplies(): Boolean {
        return repliesCount > 0
    }

    var creationTime: Long = 0

    /**
     * The hash combines only hex, author and message.
     */
    override fun hashCode(): Int {
        return HashCodeBuilder()
            .append(hex)
            .append(author)
            .append(message)
            .build();
    }

    override fun toString(): String {
        return "lvl=$level, msg=$message"
    }
}
