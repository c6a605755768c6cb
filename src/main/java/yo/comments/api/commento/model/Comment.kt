/*
 * Models one comment in a thread, built either from a server JSON object or locally from an author
 * id, a comment id and the message text. Top-level comments carry the marker "root" as their
 * parent id, and isRoot tests for that marker.
 */
package yo.comments.api.commento.model

import app.json2.JsonUtils
import kotlinx.serialization.json.JsonElement

class Comment() {
    var deleted = false
    var direction = 0
    var repliesCount = 0
    var score = 0
    var commenterHex: String = ""
    var commentHex: String = ""
    var parentHex: String = ROOT_PARENT_HEX
    var markdown: String = ""
    var html: String = ""
    var creationDate: String = ""

    /**
     * Leaves parentHex at the root marker, so a comment built this way counts as top-level until a
     * parent is assigned.
     */
    constructor(commenterHex: String, commentHex: String, message: String):this() {
        this.commenterHex = commenterHex
        this.commentHex = commentHex
        markdown = message
    }

    fun isRoot(): Boolean {
        return ROOT_PARENT_HEX == parentHex
    }

    companion object {
        const val ROOT_PARENT_HEX: String = "root"

        /**
         * Each field falls back to a default when its key is absent, so even a partial object
         * yields a Comment; a missing parentHex makes the comment a root one.
         */
        fun fromJson(json: JsonElement): Comment {
            return Comment().apply {
                repliesCount = JsonUtils.getInt(json, "repliesCount", 0)
                deleted = JsonUtils.getBoolean(json, "deleted", false)
                direction = JsonUtils.getInt(json, "direction", 0)
                creationDate = JsonUtils.getString(json, "creationDate") ?: ""
                score = JsonUtils.getInt(json, "score", 0)
                html = JsonUtils.getString(json, "html") ?: ""
                markdown = JsonUtils.getString(json, "markdown") ?: ""
                parentHex = JsonUtils.getString(json, "parentHex") ?: ROOT_PARENT_HEX
                commentHex = JsonUtils.getString(json, "commentHex") ?: ""
                commenterHex = JsonUtils.getString(json, "commenterHex") ?: ""
            }
        }
    }
}
