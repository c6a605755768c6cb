/*
 * Parses a comment-list reply into a moderator flag, a page number, a total count, the comments
 * and a map of commenters, keyed exactly as in the reply's commenters object.
 */
package yo.comments.api.commento.model

import app.json2.JsonUtils
import kotlinx.serialization.json.JsonObject

class CommentListResponse {
    var isModerator: Boolean = false
    var page: Int = 0
    var totalCount: Int = 0
    var commenters: Map<String, Commenter> = emptyMap()
    var comments: List<Comment> = emptyList()

    companion object {
        fun fromJson(json: JsonObject):CommentListResponse {
            return CommentListResponse().apply {
                isModerator = JsonUtils.getBoolean(json, "isModerator", isModerator)
                // The total is read from the key totalComments, not totalCount.
                totalCount = JsonUtils.getInt(json, "totalComments", 0)
                page = JsonUtils.getInt(json, "page", 0)

                comments = JsonUtils.getArray(json, "comments")?.map { Comment.fromJson(it) }?.toMutableList()?: mutableListOf()
                // A new mutable map is assigned before filling because the loop below casts
                // commenters to MutableMap, and a put on the default emptyMap would fail.
                commenters = mutableMapOf()
                JsonUtils.getObject(json, "commenters")?.let { commenters ->
                    commenters.keys.forEach { key ->
                        JsonUtils.getObject(commenters, key)?.let { commenterObj ->
                            val commenter = Commenter.fromJson(commenterObj)
                            (this.commenters as MutableMap<String, Commenter>).put(key, commenter)
                        }
                    }
                }
            }
        }
    }
}
