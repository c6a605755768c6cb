/*
 * Drives a comment thread screen. It loads a page's comments through CommentsRepository, pages
 * through them and expands subtrees, runs sign-in before posting, and handles posting, replying,
 * sharing and deleting. Most operations launch a coroutine on the main dispatcher, run the
 * repository call inside withContext(Dispatchers.IO), and publish the result either into the
 * observable fields (loading, loadState, saving, comments, signedIn, commenter) or through
 * listener callbacks that the UI sets. setPageId must run before initialize or any request,
 * because the request paths check that pageId is non-empty. Indices used by click, share and reply
 * come from a depth-first preorder walk of the comment tree.
 */
package app.comments2

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.config.AppRegistry
import app.config.StoreType
import app.config2.Dispatcher
import app.config2.Log2
import app.alarms.DeviceUtils
import app.i18n.Localization
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import media.cache.LiveQueue
import app.request.AsyncResult
import app.request.MessageInfo
import rs.lib.mp.event.ObservableValue as Event
import app.stations.LoadState
import yo.comments.api.commento.model.Commenter

class CommentsViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Holds only the coroutine from onDeleteConfirmed, so that onCleared can cancel it. A second
     * delete overwrites the reference. The other coroutines run in their own scopes and are not
     * tracked.
     */
    private var job: Job? = null
    private val repository = CommentsRepository()
    /**
     * Empty until setPageId is called. requestComments, requestCommentsWithPaging and loadMore
     * call check on it, so they throw IllegalStateException while it is empty.
     */
    private var pageId = ""

    // data
    val signedIn = LiveQueue<Boolean>()
    /**
     * The two sign-in completion paths set this together with signedIn, using the same value.
     * signedIn is also updated by comment loads and by clearSignInState.
     */
    val signInFinished = LiveQueue<Boolean>()
    /**
     * Set true once a list has been applied and false while a request is running. It is not an
     * in-progress flag.
     */
    val loading = Event(false)
    /**
     * PROGRESS while a request runs, DEFAULT after a list is applied, and ERROR on a null list or
     * an exception. onCommentItemShown only pages while this is DEFAULT, so two page requests do
     * not overlap.
     */
    val loadState = Event(LoadState.DEFAULT)
    /**
     * True while sign-in, the name update or a top-level post is in flight.
     */
    val saving = Event(false)
    /**
     * Null until the first successful load. initialize uses null to decide whether a fetch is
     * needed.
     */
    val comments = Event<List<CommentNode>?>(null)
    val commenter: MutableLiveData<Commenter> = LiveQueue()

    // actions
    private var onCommentsLoaded: ((List<CommentNode>) -> Unit)? = null
    /**
     * The index argument is -1 for a top-level comment. For a reply it is the parent's flattened
     * index.
     */
    private var onCommentSent: ((Int, CommentNode) -> Unit)? = null
    var onReplyState: ((LoadState) -> Unit)? = null
    private var onCommentAdded: ((Int, CommentNode) -> Unit)? = null
    var onCommentState: ((LoadState) -> Unit)? = null
    private var onShareComment: ((String, CharSequence) -> Unit)? = null
    var onNameReady: ((String) -> Unit)? = null
    var onCommentClicked: ((Int,CommentNode) -> Unit)? = null
    private var onPositionChanged: ((Int) -> Unit)? = null
    var onLoadError: ((MessageInfo) -> Unit)? = null
    var onSignInRequired: (() -> Unit)? = null
    var onCancelSignIn: (() -> Unit)? = null

    /**
     * A post or reply deferred until sign-in completes. Both completion paths run it after
     * refreshing the page, then clear it.
     */
    private var pendingAction: (() -> Unit)? = null
    private var pendingCommentId: String? = null // if set, loads comments from pendingCommentId

    /**
     * The level of this value is used by onCommentItemShown as the total count that paging stops
     * at.
     */
    val commentsConfig: AudioState get() = repository.getCommentCount()

    /**
     * Chooses the token exchange from AppRegistry.store. Only a masked form of the token reaches
     * the log.
     */
    fun onSignInSuccess(token: String) {
        Log2.d(TAG, "onSignInSuccess: token=${DeviceUtils.maskSecret(token)}")
        if (AppRegistry.store == StoreType.HUAWEI) {
            signInWithHuaweiToken(token)
        }
        else {
            signInWithGoogleToken(token)
        }
    }

    /**
     * Succeeds only when the repository returns a commenter. On success the page is refreshed on
     * IO, then any pending post or reply runs, and both signedIn and signInFinished are published.
     * The exception handler resets saving and signedIn but leaves signInFinished unset.
     */
    fun signInWithGoogleToken(token: String) {
        Log2.i(TAG, "signInWithGoogleToken")
        val handler = CoroutineExceptionHandler { _, exception ->
            exception.printStackTrace()
            saving.value = false
            signedIn.setValue(false)
        }
        CoroutineScope(handler + Dispatchers.Main).launch {
            // This local shadows the signedIn field, which is why the field is written through
            // this@CommentsViewModel.
            var signedIn = false
            saving.value = true
            val commenter = withContext(Dispatchers.IO) { repository.signInWithGoogleToken(token) }
            if (commenter != null) {
                this@CommentsViewModel.commenter.value = commenter
                signedIn = true
            }

            if (signedIn) {
                withContext(Dispatchers.IO) { repository.refreshPage(pageId) }
                if (pendingAction != null) {
                    pendingAction?.invoke()
                    pendingAction = null
                }
            }
            this@CommentsViewModel.signedIn.setValue(signedIn)
            signInFinished.setValue(signedIn)
            saving.value = false
        }
    }

    /**
     * This path does not finish sign-in by itself. On a non-null response it picks a display name
     * and passes it to onNameReady, and the UI is expected to call updateNameAndFinishSignIn. The
     * commenter's name wins unless it is empty or equals "anonymous". Otherwise the custom name is
     * used, falling back to an empty string. Example: a commenter named "anonymous" with custom
     * name "Ann" yields "Ann".
     */
    fun signInWithHuaweiToken(token: String) {
        Log2.i(TAG, "signInWithGoogleToken")
        val handler = CoroutineExceptionHandler { _, exception ->
            exception.printStackTrace()
            saving.value = false
            signedIn.setValue(false)
            repository.signOut()
            onLoadError?.invoke(MessageInfo(Localization.translate("Error"), false))
        }
        CoroutineScope(handler + Dispatchers.Main).launch {
            saving.value = true
            val response = withContext(Dispatchers.IO) { repository.signInWithHuaweiToken(token) }
            if (response != null) {
                var name = repository.getCustomName() ?: ""
                val commenter = repository.commenter
                if (commenter != null && commenter.name.isNotEmpty() && commenter.name != "anonymous") {
                    name = commenter.name
                }

                saving.value = false
                // If no listener is set, this throws inside the coroutine, so the handler signs
                // out and reports an error.
                checkNotNull(onNameReady)
                onNameReady?.invoke(name)
            }
        }
    }

    /**
     * The name check runs before any coroutine starts, so an empty name throws to the caller.
     * Success requires both a true result from updateProfileName and a non-null
     * repository.commenter. After that it follows the same steps as signInWithGoogleToken:
     * refresh, pending action, then publish both flags.
     */
    fun updateNameAndFinishSignIn(name: String) {
        Log2.i(TAG, "updateNameAndFinishSignIn: $name")
        var signedIn = false
        check(name.isNotEmpty())
        val handler =  CoroutineExceptionHandler { _, exception ->
            exception.printStackTrace()
            saving.value = false
            this@CommentsViewModel.signedIn.setValue(false)
            repository.signOut()
            onLoadError?.invoke(MessageInfo(Localization.translate("Error"), false))
        }
        CoroutineScope(handler + Dispatchers.Main).launch {
            saving.value = true
            val updated = withContext(Dispatchers.IO) { repository.updateProfileName(name) }
            if (updated) {
                val mirroredCommenter = repository.commenter
                if (mirroredCommenter != null) {
                    commenter.value = mirroredCommenter
                    signedIn = true
                }
            }
            if (signedIn) {
                withContext(Dispatchers.IO) { repository.refreshPage(pageId) }

                if (pendingAction != null) {
                    pendingAction?.invoke()
                    pendingAction = null
                }
            }

            this@CommentsViewModel.signedIn.setValue(signedIn)
            signInFinished.setValue(signedIn)
            saving.value = false
            Log2.i(TAG, "updateNameAndFinishSignIn: finished ok=${signedIn}")
        }
    }

    /**
     * When comments are already loaded, nothing is fetched: the repository's items and sign-in
     * state are republished. Otherwise a signed-in session with no loaded commenter fetches the
     * commenter first. loading starts true only when a list already exists.
     */
    fun initialize() {
        loading.value = comments.value != null
        if (comments.value == null) {
            if (loadState.value == LoadState.PROGRESS) {
                Dispatcher.newInstance().post { loadState.value = LoadState.PROGRESS }
            }
            if (repository.isSignedIn() && repository.commenter == null) {
                loadCommenterInfoAndComments()
            } else {
                requestComments()
            }
        } else {
            Dispatcher.newInstance().post { comments.value = repository.getItems() }
            signedIn.setValue(repository.isSignedIn())
        }
    }

    /**
     * Comments are requested only when a commenter is returned. A null commenter ends in the ERROR
     * state. requestComments is called from inside the main-dispatcher coroutine, which satisfies
     * its thread check.
     */
    private fun loadCommenterInfoAndComments() {
        val handler =  CoroutineExceptionHandler { _, exception ->
            exception.printStackTrace()
            applyInitialComments(null)
        }
        CoroutineScope(handler + Dispatchers.Main).launch {
            loading.value = false
            loadState.value = LoadState.PROGRESS
            val commenter = withContext(Dispatchers.IO) { repository.loadCommenter() }
            if (commenter != null) {
                this@CommentsViewModel.commenter.value = commenter
            }
            if (commenter != null) {
                requestComments()
            } else {
                applyInitialComments(null)
            }
        }
    }

    /**
     * pendingCommentId is copied into a local once. That single value both chooses between the
     * full page request and the tree request for one comment, and routes the result to
     * applyCommentsForPage or applyInitialComments.
     */
    private fun requestComments() {
        Dispatcher.newInstance().checkThread()
        check(pageId.isNotEmpty())
        val handler =  CoroutineExceptionHandler { _, exception ->
            exception.printStackTrace()
            applyInitialComments(null)
        }
        CoroutineScope(handler + Dispatchers.Main).launch {
            loading.value = false
            loadState.value = LoadState.PROGRESS
            val commentId = pendingCommentId
            val list = withContext(Dispatchers.IO) {
                if (commentId == null) repository.requestComments(pageId) else repository.requestCommentTree(pageId, commentId)
            }
            if (commentId != null) {
                applyCommentsForPage(list)
            } else {
                applyInitialComments(list)
            }
        }
    }

    /**
     * Fetches the next page. The repository accumulates items, so comments is replaced with the
     * whole accumulated list while onCommentsLoaded receives only the new page.
     */
    private fun requestCommentsWithPaging() {
        Dispatcher.newInstance().checkThread()
        check(pageId.isNotEmpty())
        val handler = CoroutineExceptionHandler { _, exception ->
            exception.printStackTrace()
            applyLoadedComments(null)
        }
        CoroutineScope(handler + Dispatchers.Main).launch {
            loading.value = false
            loadState.value = LoadState.PROGRESS
            val list = withContext(Dispatchers.IO) {
                repository.requestCommentsWithPaging(pageId)
            }
            applyLoadedComments(list)
        }
    }

    /**
     * Reports through the callback only: first loading, then success with the subtree or
     * error(null). comments and loadState are not touched.
     */
    fun loadMore(item: CommentNode, callback: (AsyncResult<List<CommentNode>>) -> Unit) {
        Dispatcher.newInstance().checkThread()
        check(pageId.isNotEmpty())
        val handler = CoroutineExceptionHandler { _, exception ->
            exception.printStackTrace()
            deliverMoreComments(null, callback)
        }
        CoroutineScope(handler + Dispatchers.Main).launch {
            callback(AsyncResult.loading())
            val list = withContext(Dispatchers.IO) { repository.requestSubTree(pageId, item) }
            deliverMoreComments(list, callback)
        }
    }

    /**
     * Requests another page only when every gate passes: no pending comment id, item.repliesCount
     * at most 1, loadState DEFAULT, a non-zero level, fewer repository items than level, and item
     * being the last top-level entry. Example: with level 50 and 20 items loaded, showing the last
     * item fetches; once 50 are loaded it stops.
     */
    fun onCommentItemShown(item: CommentNode) {
        if (pendingCommentId != null) return
        if (item.repliesCount > 1) {
            return
        }
        if (loadState.value != LoadState.DEFAULT) return
        if (repository.getCommentCount().level == 0) return
        if (repository.getItems().size >= repository.getCommentCount().level) return
        val list = comments.value ?: return
        if (item == list[list.size - 1]) {
            Log2.i(TAG, "onCommentItemShown: last item shown ${item}")
            requestCommentsWithPaging()
        }
    }

    /**
     * On null only the state changes to ERROR, and previously shown comments are kept.
     */
    private fun applyInitialComments(list: List<CommentNode>?) {
        if (list == null) {
            loadState.value = LoadState.ERROR
            return
        }
        loading.value = true
        loadState.value = LoadState.DEFAULT
        comments.value = list
        signedIn.setValue(repository.isSignedIn())
    }

    private fun applyLoadedComments(list: List<CommentNode>?) {
        if (list == null) {
            loadState.value = LoadState.ERROR
            return
        }
        loading.value = true
        loadState.value = LoadState.DEFAULT
        comments.value = repository.getItems()
        onCommentsLoaded?.invoke(list)
    }

    /**
     * Converts a null list into error(null) and anything else into success.
     */
    private fun deliverMoreComments(
        list: List<CommentNode>?,
        callback: (AsyncResult<List<CommentNode>>) -> Unit,
    ) {
        if (list == null) {
            callback(AsyncResult.error(null))
            return
        }
        callback(AsyncResult.success(list))
    }

    /**
     * Returns without any change if pendingCommentId has been cleared while the tree loaded. After
     * publishing the list, it finds the target comment by hex and reports it through
     * onCommentClicked with its flattened index. If the comment is not found, no click is sent.
     */
    private fun applyCommentsForPage(list: List<CommentNode>?) {
        val commentId = pendingCommentId ?: return
        if (list == null) {
            loadState.value = LoadState.ERROR
            return
        }
        loading.value = true
        loadState.value = LoadState.DEFAULT
        comments.value = list

        val position = findCommentPosition(commentId)
        if (position != null) {
            onCommentClicked?.invoke(position.index, position.item)
        }
        signedIn.setValue(repository.isSignedIn())
    }

    fun setOnCommentsLoaded(listener: ((List<CommentNode>) -> Unit)?) {
        onCommentsLoaded = listener
    }

    fun setOnCommentSent(listener: ((Int, CommentNode) -> Unit)?) {
        onCommentSent = listener
    }

    fun setOnCommentAdded(listener: ((Int, CommentNode) -> Unit)?) {
        onCommentAdded = listener
    }

    fun setOnShareComment(listener: ((String, CharSequence) -> Unit)?) {
        onShareComment = listener
    }

    fun setOnPositionChanged(listener: ((Int) -> Unit)?) {
        onPositionChanged = listener
    }

    /**
     * A non-null value switches the next load to the comment tree and turns off scroll paging.
     */
    fun setPendingCommentId(value: String?) {
        pendingCommentId = value
    }

    fun getPendingCommentId(): String? = pendingCommentId

    /**
     * replace removes the fixed prefix wherever it appears. A value without the prefix is stored
     * unchanged.
     */
    fun setPageId(value: String) {
        pageId = value.replace("com.yowindow.", "")
    }

    fun getPageId(): String = pageId

    /**
     * Goes through requestComments, so pendingCommentId still decides which request is made.
     */
    fun refreshComments() {
        requestComments()
    }

    /**
     * index is in depth-first preorder across all nesting levels. findCommentByIndex throws if it
     * is out of range.
     */
    fun clickComment(index: Int) {
        val list = comments.value ?: return
        val item = findCommentByIndex(index, list)
        onCommentClicked?.invoke(index, item)
    }

    /**
     * Only notifies the listener. cancelSignIn also signs the repository out.
     */
    fun runCancelAction() {
        onCancelSignIn?.invoke()
    }

    fun cancelSignIn() {
        Log2.i(TAG, "onCancelSignIn")
        onCancelSignIn?.invoke()
        repository.signOut()
    }

    /**
     * When not signed in, the post is kept as pendingAction and the UI is asked to start sign-in.
     */
    fun postComment(message: String) {
        if (repository.isSignedIn()) {
            sendComment(message)
            return
        }
        pendingAction = { sendComment(message) }
        onSignInRequired?.invoke()
    }

    fun replyToComment(message: String, replyCommentItem: CommentNode) {
        if (repository.isSignedIn()) {
            sendReply(message, replyCommentItem)
            return
        }

        // This action clears itself. The sign-in paths also clear it after invoking it.
        pendingAction = {
            sendReply(message, replyCommentItem)
            pendingAction = null
        }
        onSignInRequired?.invoke()
    }

    /**
     * A null result is turned into an exception, so the handler is the single error path. The
     * handler sets ERROR, restores saving and loading, and shows the error message.
     */
    private fun sendComment(text: String) {
        val handler = CoroutineExceptionHandler { _, exception ->
            exception.printStackTrace()
            saving.value = false
            loading.value = true
            onCommentState?.invoke(LoadState.ERROR)
            onLoadError?.invoke(MessageInfo(Localization.translate("Error"), false))
        }
        CoroutineScope(handler + Dispatchers.Main).launch {
            onCommentState?.invoke(LoadState.PROGRESS)
            saving.value = true
            loading.value = false
            val item = withContext(Dispatchers.IO) { repository.postComment(pageId, text) }
            saving.value = false
            loading.value = true
            if (item == null) {
                throw Exception("Error sending comment")
            }
            onCommentState?.invoke(LoadState.SUCCESS)
            onCommentSent?.invoke(-1, item)
        }
    }

    /**
     * After a successful reply, the parent's flattened index in the current list is passed to
     * onCommentSent. If comments is null or the parent is missing, the exception goes to the
     * handler, which reports ERROR and the error message.
     */
    private fun sendReply(text: String, item: CommentNode) {
        val handler = CoroutineExceptionHandler { _, exception ->
            exception.printStackTrace()
            onReplyState?.invoke(LoadState.ERROR)
            onLoadError?.invoke(MessageInfo(Localization.translate("Error"), false))
        }
        CoroutineScope(handler + Dispatchers.Main).launch {
            onReplyState?.invoke(LoadState.PROGRESS)
            val reply = withContext(Dispatchers.IO) {
                repository.postComment(pageId, text, item.hex)
            }
            if (reply != null) {
                onReplyState?.invoke(LoadState.SUCCESS)
                val list = checkNotNull(comments.value)
                val index = findIndexOfComment(item, list)
                onCommentSent?.invoke(index, reply)
            } else {
                onReplyState?.invoke(LoadState.ERROR)
            }
        }
    }

    /**
     * The shared text holds the quoted message, a link built from pageId and the comment hex, and
     * the author, separated by blank lines.
     */
    fun shareComment(index: Int) {
        val list = comments.value ?: return
        val item = findCommentByIndex(index, list)
        val title = "Bad comment"
        val text = StringBuilder()
            .append("\"${item.message}\"").append("\n").append("\n")
            .append("http://landscape.app.example/l/${pageId}#commento-${item.hex}").append("\n").append("\n")
            .append("Author: ${item.author}").append("\n").append("\n").append("\n")
            .toString()
        onShareComment?.invoke(title, text)
    }

    /**
     * Resets the repository session and sets both sign-in flags to false.
     */
    fun clearSignInState() {
        repository.signOut()
        signedIn.setValue(false)
        signInFinished.setValue(false)
    }

    fun reportPosition(index: Int) {
        onPositionChanged?.invoke(index)
    }

    /**
     * Only failures are reported, either a false result or an exception. comments is not changed
     * here.
     */
    fun onDeleteConfirmed(commentItem: CommentNode) {
        val handler = CoroutineExceptionHandler { _, exception ->
            exception.printStackTrace()
            onLoadError?.invoke(MessageInfo(Localization.translate("Error"), false))
        }
        job = CoroutineScope(handler + Dispatchers.Main).launch {
            val ok = repository.deleteComment(commentItem.hex)
            if (!ok) {
                onLoadError?.invoke(MessageInfo(Localization.translate("Error"), false))
            }
        }
    }

    /**
     * Cancels the tracked delete and drops the UI listeners so they are no longer held after the
     * view model is cleared.
     */
    override fun onCleared() {
        loading.clear()
        onSignInRequired = null
        onCancelSignIn = null
        onNameReady = null
        onLoadError = null
        onShareComment = null
        job?.cancel()
        job = null
        onCommentState = null
        onCommentClicked = null
        onCommentsLoaded = null
        onCommentSent = null
        onReplyState = null
        onPositionChanged = null
    }

    /**
     * Children are inserted at the front of the queue, so the walk is depth-first preorder.
     * Example: top level [A with children B and C, then D] gives A=0, B=1, C=2, D=3. Throws if
     * index reaches the total node count; the message's count is only the top-level size.
     */
    private fun findCommentByIndex(index: Int, source: List<CommentNode>): CommentNode {
        val queue = ArrayList(source)
        var i = 0
        while (queue.isNotEmpty()) {
            val current = queue.removeAt(0)
            if (i == index) {
                return current
            }
            if (current.children.isNotEmpty()) {
                queue.addAll(0, current.children)
            }
            i += 1
        }
        throw RuntimeException("Item NOT found for index=$index, count=${source.size}")
    }

    /**
     * Uses the same preorder numbering as findCommentByIndex, matching by hex. Returns null when
     * nothing is loaded or no node matches.
     */
    private fun findCommentPosition(hex: String): CommentPosition? {
        val source = comments.value ?: return null
        val queue = source.toMutableList()
        var index = 0
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            if (current.hex == hex) {
                return CommentPosition(current, index)
            }
            if (current.children.isNotEmpty()) {
                queue.addAll(0, current.children)
            }
            index += 1
        }
        return null
    }

    /**
     * Uses the same walk, matching by hex rather than identity, and throws when no node matches.
     */
    private fun findIndexOfComment(comment: CommentNode, source: List<CommentNode>): Int {
        val queue = ArrayList(source)
        var index = 0
        while (queue.isNotEmpty()) {
            val current = queue.removeAt(0)
            if (comment.hex == current.hex) {
                return index
            }
            if (current.children.isNotEmpty()) {
                queue.addAll(0, current.children)
            }
            index += 1
        }
        throw RuntimeException("Item NOT found hex=${comment.hex}, count=${source.size}")
    }

    /**
     * Pairs a node with its preorder index for onCommentClicked.
     */
    private inner class CommentPosition(val item: CommentNode, val index: Int)

    companion object {
        private val TAG = "CommentsViewModel"
    }
}
