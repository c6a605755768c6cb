/*
 * Keeps a commenter's sign-in session and an in-memory tree of comments for a landscape, using a
 * CommentoWebClient for the server and a private SharedPreferences file for storage. Sign-in gets
 * a new commenter token, confirms it through a callback, fetches the commenter's own profile, and
 * only then stores the token, a timestamp and the profile JSON. Later calls read the token back
 * from preferences, and read requests fall back to "anonymous" when there is none. Fetches replace
 * or extend `items` and update `commentCount`: `level` holds the server's total and `enabled`
 * holds moderator status. `pageSize` depends on that total and on `loaded`, so requestComments or
 * requestCommentTree has to run before paging. Posting and deleting edit the cached tree in place
 * and adjust the count.
 */
package app.comments2

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences


import app.config2.ErrorReporter
import app.state.IdUtils
import app.config2.TimeUtil

import app.core.HostController

import app.json2.JsonUtils

import app.config2.Log2

import app.logging.Logger

import kotlinx.coroutines.Dispatchers

import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

import yo.comments.api.commento.CommentoWebClient
import yo.comments.api.commento.model.CommentListResponse
import yo.comments.api.commento.model.Commenter
import yo.comments.api.commento.model.CommonResponse
import yo.comments.api.commento.model.NewTokenResponse

class CommentsRepository {
    /**
     * Created once, on first use. The two sign-in methods build their own client instances
     * instead.
     */
    private val clientLazy = lazy { CommentoWebClient() }

    private fun client(): CommentoWebClient {
        return clientLazy.value
    }

    /**
     * Profile of the signed-in commenter, set by sign-in and by loadCommenter. postComment
     * requires it to be non-null.
     */
    var commenter: Commenter? = null

    /**
     * Signed in means only that a token is stored. `commenter` can still be null until
     * loadCommenter runs.
     */
    fun isSignedIn(): Boolean {
        val token = getCommenterToken()
        return token != null
    }

    /**
     * Each step can fail: a null response, success false, no token, a failed callback or no
     * profile. Any failure returns null, and nothing is written to preferences in that case.
     */
    fun signInWithGoogleToken(accessToken: String): Commenter? {
        Logger.logDebug(tag, "signInWithGoogleToken")
        val client = CommentoWebClient()
        val newTokenResponse: NewTokenResponse? = client.newToken()
        if (newTokenResponse == null) return null
        if(!newTokenResponse.success) return null
        val commenterToken = newTokenResponse.commenterToken
        if(commenterToken==null) return null
        val isSuccess = client.callback(commenterToken, accessToken)
        if(!isSuccess) return null
        val selfResponse = client.self(commenterToken)
        if(selfResponse==null) return null
        if(selfResponse.commenter==null) return null
        // apply() updates the in-memory preferences at once and writes to disk later, so
        // getCommenterToken sees the new token right away.
        prefs.edit()
            .putString("commenterToken", commenterToken)
            .putLong("commenterTokenGmt", TimeUtil.currentTime())
            .putString("commenter", selfResponse.commenter.toJson())
            .apply()
        this.commenter = selfResponse.commenter
        return selfResponse.commenter
    }

    /**
     * Same flow as the other sign-in, except that the callback returns a CommonResponse whose
     * message is logged when it fails.
     */
    fun signInWithHuaweiToken(token: String): Commenter? {
        Logger.logDebug(tag, "signInWithHuaweiTokenAndName")
        var client = CommentoWebClient()
        val response: NewTokenResponse? = client.newToken()
        if(response==null) return null
        if(!response.success) return null
        val commenterToken = response.commenterToken
        if(commenterToken==null) return null

        val commonResponse = client.huaweiCallback(commenterToken, token)
        if(commonResponse == null) return null
        if(!commonResponse.success) {
            Logger.logDebug(tag, "signInWithHuaweiTokenAndName: error=${commonResponse.message}")
            return null
        }
        val selfResponse = client.self(commenterToken)
        if(selfResponse==null) return null
        if(selfResponse.commenter==null) return null
        val gson = selfResponse.commenter.toJson()
        prefs.edit()
            .putString("commenterToken", commenterToken)
            .putLong("commenterTokenGmt", TimeUtil.currentTime())
            .putString("commenter", gson)
            .apply()
        this.commenter = selfResponse.commenter
        return selfResponse.commenter
    }

    /**
     * Returns true only when the server reports success. The name is then stored locally under
     * "customName"; `commenter` is not changed.
     */
    fun updateProfileName(name: String): Boolean {
        Log2.info(tag, "updateProfileName: $name")
        var token = getCommenterToken()
        if (token === null) return false
        val response: CommonResponse? = client().updateName(token, name)
        if (response == null) return false
        Logger.logDebug(tag, "updateProfileName: success=${response.success}")
        if (response.success) {
            setCustomName(name)
            return true
        }
        return false
    }


    /**
     * `level` is the comment total used for paging, and `enabled` is whether the current commenter
     * moderates the loaded landscape.
     */
    private var commentCount = AudioState()
    private var items = mutableListOf<CommentNode>()

    /**
     * Stays false until requestComments or requestCommentTree succeeds. pageSize reads it.
     */
    private var loaded = false

    private var context = HostController.getInstance().context
    /**
     * Looked up on every access, from the context that was captured once from HostController when
     * the repository was built.
     */
    val prefs: SharedPreferences
        get() = context.getSharedPreferences("comments_repo_prefs", Context.MODE_PRIVATE)

    fun getCommenterToken(): String? {
        return prefs.getString("commenterToken", null)
    }

    /**
     * Removes the token, its timestamp and the stored profile, and clears the moderator flag.
     * "customName" and the in-memory `commenter` are left as they are.
     */
    fun signOut() {
        Logger.logDebug(tag, "signOut")
        prefs.edit()
            .remove("commenterToken")
            .remove("commenterTokenGmt")
            .remove("commenter")
            .apply()
        commentCount.enabled = false
    }

    fun getCustomName(): String? {
        return prefs.getString("customName", null)
    }

    fun setCustomName(name: String?) {
        Logger.logDebug(tag, "setting customName $name")
        prefs.edit().putString("customName", name).apply()
    }

    /**
     * With no token, returns null. If the stored profile is missing, it is fetched from the server
     * and cached; if that fetch fails, whatever `commenter` already held is returned. Otherwise
     * the stored JSON is parsed.
     */
    fun loadCommenter(): Commenter? {
        val token = getCommenterToken() ?: return null
        val json = prefs.getString("commenter", null)
        if (json == null) {
            val selfResponse = client().self(token)
            if (selfResponse != null) {
                val selfCommenter = selfResponse.commenter
                if (selfCommenter != null) {
                    commenter = selfCommenter
                    prefs.edit().putString("commenter", selfCommenter.toJson()).apply()
                }
            }
            return commenter
        }
        val element: JsonElement = JsonUtils.parse(json)
        val savedCommenter = Commenter.fromJson(element)
        commenter = savedCommenter
        return savedCommenter
    }

    /**
     * Asks for one root comment only, since just the isModerator flag is read. Every request
     * prefixes the landscape id with "/l/".
     */
    fun updateModeratorStatus(landscapeId: String) {
        Logger.logDebug(tag, "updateModeratorStatus: $landscapeId")
        val token = getCommenterToken() ?: return
        val response = client().rootCommentList(
            commenterToken = token,
            landscapeId = "/l/$landscapeId",
            page = 1,
            pageSize = 1
        ) ?: return
        Logger.logDebug(tag, "updateModeratorStatus: isModerator=${response.isModerator}")
        commentCount.enabled = response.isModerator
    }

    /**
     * Needs both a stored token and a loaded commenter, and checkNotNull throws
     * IllegalStateException otherwise. When the server refuses, only the token is removed, and
     * commit() writes that at once. A reply is attached to its parent wherever that parent sits in
     * the cached tree, and it throws if the parent is absent. A top-level comment is put first and
     * raises the count; a reply leaves the count unchanged.
     */
    @SuppressLint("ApplySharedPref")
    fun postComment(landscapeId: String, text: String, parentHex: String? = null): CommentNode? {
        Logger.logDebug(tag, "postComment: $landscapeId")
        val parent = parentHex ?: "root"
        val token = checkNotNull(getCommenterToken())
        val response = client().postComment(token, "/l/$landscapeId", text, parent) ?: return null
        if (!response.success) {
            Logger.logDebug(tag, "postComment: removing saved token")
            prefs.edit().remove("commenterToken").commit()
            return null
        }
        val author = checkNotNull(commenter)
        val builder = CommentTreeBuilder()
        builder.author = author
        val node = builder.createNewComment(author, response)
        node.moderator = commentCount.enabled
        Logger.logDebug(tag, "postComment: added comment ${response.commentHex}")
        if (parentHex != null) {
            val parentNode = checkNotNull(findItem(parentHex))
            parentNode.addChild(node)
            return node
        }
        commentCount.level = commentCount.level + 1
        items.add(0, node)
        return node
    }

    /**
     * Asks for the page again as the signed-in commenter (after a sign-in), for what the server
     * says about the commenter there (moderator); the loaded comments stay as they are.
     */
    fun refreshPage(landscapeId: String) {
        val token = getCommenterToken() ?: return
        val response = client().rootCommentList(
            commenterToken = token,
            landscapeId = "/l/$landscapeId",
            page = 1,
            pageSize = pageSize
        ) ?: return
        commentCount.enabled = response.isModerator
    }

    /**
     * With stub data on, a local parent and its replies are used in place of the server. Without a
     * token the list is fetched as "anonymous". The moderator flag is updated only when a
     * commenter is loaded.
     */
    fun requestComments(landscapeId: String): List<CommentNode>? {
        Logger.logDebug(tag, "requestComments: landscape=$landscapeId, pageSize=$pageSize")
        val items: List<CommentNode>?
        if (useStubData) {
            val node = createStubItem()
            commentCount.level = pageSize
            items = createStubReplies(node)
        } else {
            val token = getCommenterToken() ?: "anonymous"
            val response = client().rootCommentList(
                commenterToken = token,
                landscapeId = "/l/$landscapeId",
                page = 1,
                pageSize = pageSize
            ) ?: return null
            if (commenter != null) {
                commentCount.enabled = response.isModerator
            }
            commentCount.level = response.totalCount
            items = convertCommentList(response)
        }
        // A copy, so later edits to the cache by posting, paging or deleting leave the list the
        // builder returned untouched.
        this.items = ArrayList<CommentNode>(items)
        this.loaded = true
        return this.items
    }

    /**
     * The tree is built by CommentTreeBuilder, with `author` set to the current commenter, from
     * the flat comment and commenter lists.
     */
    private fun convertCommentList(response: CommentListResponse): List<CommentNode> {
        val builder = CommentTreeBuilder()
        builder.author = commenter
        Log2.info(tag, "convertCommentListResponse: ${response.comments.size} comments")
        val start = TimeUtil.currentTime()
        val items = builder.buildTree(response.comments, response.commenters)
        Log2.info(tag, "convertCommentListResponse: ${items.size} root items")
        val duration = (TimeUtil.currentTime() - start) / 1000f
        Log2.info(tag, "convertCommentListResponse: finished after $duration ms")
        return items
    }

    private val tag = "CommentsRepository"

    // When set, locally generated stub comments are used instead of server requests
    private var useStubData = false

    /**
     * The page number comes from the count of cached root items. With `level` 30, `pageSize` is
     * 50, so 50 cached items give page 2. With `level` 120, `pageSize` is 120, so 100 cached items
     * give page 1. Requests are always made as "anonymous".
     */
    fun requestCommentsWithPaging(landscapeId: String): List<CommentNode>? {
        val pageNumber = items.size / pageSize + 1
        Logger.logDebug(tag, "requestCommentsWithPaging: landscape=$landscapeId, page=$pageNumber, size=$pageSize")
        val response = client().rootCommentList(
            commenterToken = "anonymous",
            landscapeId = "/l/$landscapeId",
            page = pageNumber,
            pageSize = pageSize
        ) ?: return null
        commentCount.level = response.totalCount
        val convertedList = convertCommentList(response)
        // Throws IllegalStateException when the new page ends on the same item as the cache, which
        // stops a repeated page from being appended.
        check(items[items.size - 1] != convertedList[convertedList.size - 1])
        this.items.addAll(convertedList)
        Logger.logDebug(tag, "requestCommentsWithPaging: total cached items count=${items.size} of ${commentCount.level}")
        return convertedList
    }

    /**
     * The parent's subtree is rebuilt from the server and its children are replaced. The builder
     * must return exactly one root, or check throws.
     */
    fun requestSubTree(landscapeId: String, parentItem: CommentNode): List<CommentNode>? {
        Logger.logDebug(tag, "requestSubTree: landscape=$landscapeId, parent=${parentItem.hex}")
        val response = client().subTreeCommentList(
            commenterToken = "anonymous",
            landscapeId = "/l/$landscapeId",
            parentHex = parentItem.hex
        ) ?: return null
        val builder = CommentTreeBuilder()
        builder.author = commenter
        val items = builder.buildReplies(parentItem, response.comments, response.commenters)
        check(items.size == 1)
        parentItem.children = items.single().children
        return items
    }

    /**
     * requestContext reports the top-level ancestor. For a reply under ancestor "a1", the subtree
     * of "a1" is fetched; when the answer is "root", the comment is itself top-level and its own
     * subtree is fetched.
     */
    fun requestCommentTree(landscapeId: String, commentHex: String): List<CommentNode>? {
        Logger.logDebug(tag, "requestCommentTreeForHex: landscape=$landscapeId, hex=$commentHex")
        val items: List<CommentNode>?
        if (useStubData) {
            val node = createStubItem()
            commentCount.level = pageSize
            items = createStubReplies(node)
        } else {
            val contextResponse = client().requestContext(commentHex)
            if(contextResponse==null) return null
            val rootParentHex = contextResponse.rootParentHex
            val parentHex = if ("root" != rootParentHex) rootParentHex else commentHex
            val token = getCommenterToken() ?: "anonymous"
            val response = client().subTreeCommentList(
                commenterToken = token,
                landscapeId = "/l/$landscapeId",
                parentHex = parentHex
            ) ?: return null

            // Moderator status is taken from the response for a signed-in user, as in
            // requestComments.
            if (commenter != null) {
                commentCount.enabled = response.isModerator
            }
            commentCount.level = response.totalCount
            items = convertCommentList(response)
        }
        this.items = ArrayList<CommentNode>(items)
        this.loaded = true

        return this.items
    }

    /**
     * Before any load, the value is 50. After a load with a total of 0, it is 0. Otherwise it is
     * the larger of 50 and the total: a total of 12 gives 50, and a total of 80 gives 80.
     */
    val pageSize: Int
        get() {
            if(commentCount.level == 0 && loaded) return 0
            if (!loaded) return 50
            return 50.coerceAtLeast(commentCount.level)
        }

    /**
     * Returns a list holding only the parent. The generated replies are attached to it through
     * addChild.
     */
    fun createStubReplies(parentItem: CommentNode): List<CommentNode> {
        val items = mutableListOf<CommentNode>()
        items.add(parentItem)
        // Runs for i from 1 to pageSize - 2, so a pageSize of 50 makes 48 replies.
        for (i in 1 until pageSize - 1) {
            val node = CommentNode().apply {
                creationTime = System.currentTimeMillis()
                hex = "child $i"
                level = parentItem.level + 1
                parentHex = parentItem.hex
                author = Commenter("Author $hex")
                repliesCount = 1
                message = "Reply message $i"
            }
            parentItem.addChild(node)
        }

        return items
    }

    /**
     * Returns the live object, so callers see the later changes to `level` and `enabled`.
     */
    fun getCommentCount(): AudioState {
        return commentCount
    }

    fun createStubItem(): CommentNode {
        return CommentNode().apply {
            creationTime = System.currentTimeMillis()
            hex = "parent 1"
            author = Commenter("Author $hex")
            repliesCount = 1
            message = "Message from $author"
        }
    }

    fun getItems(): List<CommentNode> {
        return items
    }

    /**
     * Depth-first search that stops at the first match. It puts a new list without the match in
     * place of the parent's children, so the list being iterated is never modified.
     */
    private fun removeFromTree(parentItem: CommentNode, hex: String): Boolean {
        parentItem.children.forEach { item ->
            if (item.hex == hex) {
                val children = ArrayList<CommentNode>(parentItem.children)
                children.remove(item)
                parentItem.children = children
                return true
            }
            if (item.children.isNotEmpty() && removeFromTree(item, hex)) return true
        }
        return false
    }

    /**
     * Checks each root item, then that item's whole subtree depth-first, before moving to the next
     * root.
     */
    private fun findItem(hex: String): CommentNode? {
        items.forEach { item ->
            if (hex == item.hex) return item
            val result = findInSubtree(item, hex)
            if (result != null) return result
        }
        return null
    }

    private fun findInSubtree(parentItem: CommentNode, hex: String): CommentNode? {
        parentItem.children.forEach { item ->
            if (item.hex == hex) return item
            if (item.children.isNotEmpty()) {
                val result = findInSubtree(item, hex)
                if (result != null) return result
            }
        }
        return null
    }

    /**
     * Only the network call runs on Dispatchers.IO. Without a token, the response is null and the
     * result is false. The cached item is removed whatever the server answers. The count drops by
     * one only on success, for replies as well as root comments.
     */
    suspend fun deleteComment(hex: String): Boolean {

        Logger.logDebug(tag, "deleteComment: $hex")
        val response = withContext(Dispatchers.IO) {
            val token = getCommenterToken() ?: return@withContext null
            client().deleteComment(
                commenterToken = token,
                hex = hex
            )
        }
        // The loop breaks right after items.remove, because going on iterating the list after
        // removing from it would throw ConcurrentModificationException.
        for (item in items) {
            if (item.hex == hex) {
                items.remove(item)
                break
            }
            if(removeFromTree(item, hex)) break
        }

        val isSuccess = if(response != null) {
            if(!response.success) {
                // A failed deletion is reported, with the server's message and the hex attached,
                // only when reporting is enabled and not muted.
                if(IdUtils.isReportingEnabled && !IdUtils.isReportingMuted) {
                    ErrorReporter.setExtra("message", response.message)
                    ErrorReporter.setExtra("hex", hex)
                    ErrorReporter.report(RuntimeException("Error deleting comment"))
                }
            }
            response.success
        } else false
        if(isSuccess) getCommentCount().level = getCommentCount().level - 1
        return isSuccess
    }
}
