/*
 * Turns a flat list of API comments into trees of CommentNode, resolving each author from a
 * commenter map and using HTML converted to plain text when the markdown is empty. buildTree makes
 * root comments, or the one whose hex equals s, the top-level nodes and hangs the rest under their
 * parents by parentHex. One map indexes nodes by hex, another keeps each parent hex's child list,
 * so replies seen before their parent are adopted when it arrives. buildReplies does the same
 * beneath one given node, and createNewComment builds a node for a freshly posted comment.
 */
package app.comments2

import androidx.core.text.HtmlCompat
import app.config2.Dispatcher
import app.datetime.TimeUtils
import app.logging.Logger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import yo.comments.api.commento.model.Comment
import yo.comments.api.commento.model.Commenter
import yo.comments.api.commento.model.NewCommentResponse

class CommentTreeBuilder {
    /**
     * At Int.MAX_VALUE the level checks in buildTree keep every node.
     */
    val maxLevel: Int = Int.MAX_VALUE

    var author: Commenter? = null

    fun buildTree(
        list: List<Comment>,
        commenterMap: Map<String, Commenter>,
        s: String? = null
    ): List<CommentNode> {
        // list1 collects top-level nodes, map indexes every node by hex, and map1 holds the child
        // list for each parent hex, started when its first child is seen.
        val list1 = ArrayList<CommentNode>()
        val map = HashMap<String, CommentNode>()
        val map1 = HashMap<String?, ArrayList<CommentNode>>()
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        // Throws IllegalStateException when a comment's commenterHex is not in commenterMap, which
        // ends the whole build.
        list.forEach { comment ->
            val commenter = checkNotNull(commenterMap[comment.commenterHex]) { "Commenter NOT found" }
            val node = CommentNode()

            node.author = commenter
            node.message = comment.markdown
            node.hex = comment.commentHex
            node.repliesCount = comment.repliesCount
            node.moderator = commenter.isModerator
            // Markdown wins; HTML is converted in compact mode and trimmed only when markdown is
            // empty, and when both are empty the message stays empty.
            if (node.message.isEmpty()) {
                val md = comment.html
                if (md.isNotEmpty()) {
                    val spannedText = HtmlCompat.fromHtml(md, HtmlCompat.FROM_HTML_MODE_COMPACT)
                    node.message = spannedText.trim()
                }
            }
            val nodeId = comment.commentHex
            map[nodeId] = node
            // && binds tighter than ||, so a comment is top-level when it is a root, or when s is
            // not null and equals its hex.
            if (comment.isRoot() || s != null && comment.commentHex == s) {
                val isDate = comment.creationDate.isNotEmpty()
                if (isDate) {
                    // The pattern matches UTC timestamps such as 2020-01-02T03:04:05.678Z; the
                    // literal 'Z' is not read as a zone, so the formatter is set to parse in
                    // UTC.
                    var time = fmt.parse(comment.creationDate)
                    if (time == null) {
                        // Fall back to the current time when the date could not be parsed
                        time = Date(Dispatcher.currentTimeMillis())
                    }
                    node.creationTime = time.time
                }
                // Adopts children that appeared earlier in the list, since they registered their
                // list under this node's hex.
                map1[nodeId]?.let { list ->
                    node.children = list
                }
                list1.add(node)
                return@forEach
            }
            node.parentHex = comment.parentHex
            val parentHex = comment.parentHex
            // Reuses the list already gathered for this parent hex or starts one; the parent node
            // and map1 share the same list object, so later siblings show up under the parent too.
            val parentChildren = map1[parentHex] ?: ArrayList<CommentNode>()
            val parent = map[parentHex]
            // A known parent makes the level one deeper, e.g. root at 1 gives replies 2 and their
            // replies 3; an unknown parent leaves level 1 and the list waits in map1.
            if (parent != null) {
                node.level = parent.level + 1
                if (node.level <= maxLevel) parent.children = parentChildren
            }
            // Nodes deeper than maxLevel are logged and left out of their parent's child list.
            if (node.level <= maxLevel) {
                parentChildren.add(node)
                map1[parentHex] = parentChildren
            } else {
                Logger.logDebug("CommentTreeBuilder", "build: filtering out $node")
                return@forEach
            }
            // Picks up replies that were listed before this node.
            map1[node.hex]?.let { list ->
                node.children = list
            }
        }
        // Only top-level nodes are returned; the rest is reachable through children, and comments
        // whose parent never appears in the list are not reachable.
        return list1
    }

    /**
     * The message comes only from the response's HTML and stays empty without it; the creation
     * time comes from TimeUtils.now() and the level stays 1.
     */
    fun createNewComment(commenter: Commenter, response: NewCommentResponse): CommentNode {
        val node = CommentNode()
        node.author = commenter
        node.hex = response.commentHex
        node.message = ""

        if (response.html.isNotEmpty()) {
            val spannedText = HtmlCompat.fromHtml(
                response.html,
                HtmlCompat.FROM_HTML_MODE_COMPACT
            )
            node.message = spannedText.trim()
        }
        node.creationTime = TimeUtils.now()
        return node
    }

    /**
     * Links nodes as buildTree does, but the comment whose hex equals parent.hex becomes the
     * top-level entry, taking over the parent's level and parentHex, and no maxLevel filter
     * applies.
     */
    fun buildReplies(
        parent: CommentNode,
        list: List<Comment>,
        commenterMap: Map<String, Commenter>
    ): List<CommentNode> {
        val list1 = ArrayList<CommentNode>()
        val map = HashMap<String, CommentNode>()
        val map1 = HashMap<String?, ArrayList<CommentNode>>()
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        list.forEach { comment ->
            val commenter = checkNotNull(commenterMap[comment.commenterHex]) { "Commenter NOT found" }
            val node = CommentNode()
            node.author = commenter
            node.message = comment.markdown
            node.hex = comment.commentHex
            node.repliesCount = comment.repliesCount
            node.moderator = commenter.isModerator

            if (node.message.isEmpty()) {
                val md = comment.html
                if (md.isNotEmpty()) {
                    val spannedText = HtmlCompat.fromHtml(md, HtmlCompat.FROM_HTML_MODE_COMPACT)
                    node.message = spannedText.trim()
                }
            }
            val nodeId = comment.commentHex
            map[nodeId] = node
            if (comment.commentHex == parent.hex) {
                node.level = parent.level
                node.parentHex = parent.parentHex
                val isDate = comment.creationDate.isNotEmpty()
                if (isDate) {
                    val time = fmt.parse(comment.creationDate)
                    node.creationTime = time?.time ?: 0
                }
                map1[nodeId]?.let { list ->
                    node.children = list
                }
                list1.add(node)
                return@forEach
            }
            node.parentHex = comment.parentHex
            val parentHex = comment.parentHex
            val parentChildren = map1[parentHex] ?: ArrayList()
            val parent = map[parentHex]
            if (parent != null) {
                // Levels grow from parent.level, e.g. a parent at level 2 gives direct replies
                // level 3 and theirs level 4.
                node.level = parent.level + 1
                parent.children = parentChildren
            }
            parentChildren.add(node)
            map1[parentHex] = parentChildren
            map1[node.hex]?.let { list ->
                node.children = list
            }
        }
        // Holds the rebuilt parent with its subtree; replies whose parent is absent from the list
        // are not reachable from it.
        return list1
    }
}
