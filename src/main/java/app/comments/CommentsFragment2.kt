/*
 * Builds and edits a threaded comment list: CommentNode trees from a CommentsViewModel shared
 * through the parent fragment become CommentItem rows inside ExpandableNode groups held by an
 * ItemAdapter. setupViewModel must run first, because it stores the adapter, obtains the view
 * model and registers the observers and callbacks that all later steps use; onDestroy unregisters
 * the observers. Row events go through itemActionListener to the view model. A per-comment popup
 * menu offers reply, delete and report. Delete removes the row at once and confirms with the view
 * model only after the undo snackbar closes without undo.
 */
package app.comments

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import rs.lib.mp.event.EventListener
import app.comments2.CommentNode
import app.comments2.CommentsViewModel
import app.i18n.Localization
import app.stations.LoadState
import com.google.android.material.snackbar.Snackbar
import com.xwray.groupie.Group
import app.config2.Log2
import yo.app.R
import yo.comments.api.commento.model.Commenter
import kotlin.system.measureTimeMillis

class CommentsFragment2 : Fragment() {
    /**
     * Receives each non-null load state from the view model; it is read and written through
     * itemSelectedListenerProperty.
     */
    private var itemSelectedListener: ((LoadState) -> Unit)? = null
    private lateinit var commentsAdapter: ItemAdapter
    private lateinit var viewModel: CommentsViewModel
    /**
     * One flag shared by all delete snackbars: it is cleared when a snackbar is built and set by
     * its undo action, and the dismiss callback reads it to decide whether to confirm.
     */
    private var cancelled = false

    private val selectionObserver = EventListener<LoadState?> {
        it?.let { itemSelectedListener?.invoke(it) }
    }
    private val commentsObserver = EventListener<List<CommentNode>?> { comments ->
        checkNotNull(comments)
        // Only an empty adapter is filled, so repeated list emissions do not duplicate the
        // top-level groups; the setOnCommentsLoaded callback calls populateComments without this
        // check.
        if (commentsAdapter.itemCount == 0) {
            populateComments(comments)
        }
    }
    private val loadingObserver = EventListener<Boolean?> {
        checkNotNull(it)
        // The edit child fragment is disabled while saving is true and enabled again when it is
        // false; if no fragment has that tag, nothing happens.
        findEditFragment()?.updateEnabledState(!it)
    }

    private val itemActionListener = object : ItemListener {
        override fun onItemViewCreated(itemView: View, position: Int, item: CommentNode) {
            Log2.log(TAG, "onShowMenu: pos=$position, item=$item")
            showCommentMenu(itemView, position, item)
        }

        override fun onItemBound(position: Int, item: CommentNode) {
            Log2.log(TAG, "onReply: pos=$position, item=$item")
            viewModel.clickComment(position)
        }

        override fun onItemRemoved(position: Int, item: CommentItem) {
            Log2.log(TAG, "onShowMore: pos=$position, item=${item.item}")
            // The row is marked expanded before loading starts so it redraws immediately; the load
            // callback below then keeps or reverts that state.
            item.expanded = true
            commentsAdapter.notifyItemChanged(position)
            viewModel.loadMore(item.item) {
                Log2.log(TAG, "onLoadMore: $it")
                // State 1 keeps the row expanded. Any other state collapses it and rebuilds its
                // grouping: a row without its own group is wrapped in a new one, and a row that
                // already has a group has that group replaced. The row is fetched again by the
                // same adapter position after the load finishes.
                if (it.state == 1) {
                    item.expanded = true
                    commentsAdapter.notifyItemChanged(position)
                } else {
                    item.expanded = false
                    commentsAdapter.notifyItemChanged(position)
                    val groupItem = commentsAdapter.getItem(position) as CommentItem
                    if (groupItem.toggleListener == null) {
                        replaceItemGroup(groupItem)
                    } else {
                        removeReply(groupItem)
                    }
                }
            }
        }

        override fun onItemInserted(position: Int, item: CommentItem) {
            viewModel.onCommentItemShown(item.item)
        }
    }

    /**
     * Moves a plain reply row into a new ExpandableNode near its old slot; checkNotNull throws
     * IllegalStateException for a top-level row, which has no parentListener.
     */
    private fun replaceItemGroup(
        item: CommentItem
    ): ExpandableNode {
        val parent = checkNotNull(item.parentListener)
        val parentPos = parent.getPosition(item)
        parent.remove(item)
        return insertNewGroup(item, parent, parentPos)
    }

    // Removes the item (or its expandable group) from the list and returns it
    private fun resolveItem(position: Int): CommentItem {
        val groupItem = commentsAdapter.getItem(position) as CommentItem
        // Three cases: a top-level row drops its whole adapter group; a reply with children drops
        // its own group from the parent; a plain reply drops only the row. In the second case
        // nothing is removed when toggleListener is null.
        if (groupItem.parentListener == null) {
            val headerGroup = commentsAdapter.getGroupAtAdapterPosition(position)
            commentsAdapter.remove(headerGroup)
        } else if (groupItem.item.children.isNotEmpty()) {
            groupItem.toggleListener?.let {
                groupItem.parentListener?.remove(it)
            }
        } else {
            groupItem.parentListener?.remove(groupItem)
        }
        return groupItem
    }

    private fun getHex(): String? {
        return arguments?.getString("hex")
    }


    private fun sendAbuseEmail(subject: String, report: CharSequence) {
        // A mailto SENDTO intent goes through a chooser; if no activity can handle it, a short
        // toast is shown instead of letting ActivityNotFoundException escape.
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.type = "message/rfc822"
        emailIntent.data = Uri.parse("mailto:")
        emailIntent.putExtra(
            Intent.EXTRA_EMAIL,
            arrayOf("abuse@mail.example")
        )
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        emailIntent.putExtra(Intent.EXTRA_TEXT, report)
        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail..."))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * The cast to a nullable type yields null when no fragment has the tag, but it throws
     * ClassCastException if a fragment of another type holds it.
     */
    private fun findEditFragment() = childFragmentManager.findFragmentByTag("CommentEditFragment") as CommentsFragment?

    var itemSelectedListenerProperty: ((LoadState) -> Unit)?
        get() = itemSelectedListener
        set(value) {
            itemSelectedListener = value
        }

    private fun getShortId(): String {
        // Throws IllegalStateException when arguments or the "shortId" entry are missing;
        // newInstance always sets that entry.
        return checkNotNull(arguments?.getString("shortId"))
    }

    private fun insertComment(pos: Int, child: CommentNode) {
        val newItem: Group
        // A node without parentHex becomes an expanded top-level group at pos, or is appended when
        // pos is at or past groupCount, e.g. pos 7 with 5 groups appends.
        if (child.parentHex == null) {
            val groupItem = CommentItem(null, child, 1, itemActionListener)
            val group = ExpandableNode(groupItem)
            groupItem.setExpandableGroup(group)
            if (pos >= commentsAdapter.groupCount) {
                commentsAdapter.add(group)
            } else {
                commentsAdapter.add(pos, group)
            }
            group.isExpanded = true
            return
        } else {
            // For a reply, the parent row is read at adapter position pos - 1. The reply's index
            // in the parent's children list picks its slot in the parent's group.
            val parent = commentsAdapter.getItem(pos - 1) as CommentItem
            val parentItem = parent.item
            newItem = if (child.children.isEmpty()) {
                // single item for a comment without replies
                CommentItem(
                    parentItem, child,
                    parent.depth + 1, itemActionListener, parent.toggleListener as? ExpandableNode
                )
            } else {
                // expandable group for a comment with replies
                val replyGroupItem =
                    CommentItem(
                        parentItem, child,
                        parent.depth + 1, itemActionListener, parent.toggleListener as? ExpandableNode
                    )
                val expandableGroup = ExpandableNode(replyGroupItem)
                replyGroupItem.setExpandableGroup(expandableGroup)
                expandableGroup
            }
            val listIndex = parent.item.children.indexOf(child)
            // The method returns without inserting when the child is not in the parent's list, or
            // when the parent row has no group of its own.
            if (listIndex == -1) return
            // this is sub item, insert
            val parentGroup = parent.toggleListener ?: return
            if (listIndex >= parentGroup.childCount) {
                parentGroup.add(newItem)
            } else {
                parentGroup.add(listIndex, newItem)
            }
            if (newItem is ExpandableNode) {
                newItem.isExpanded = true
            }
            return
        }
    }

    private fun addReplyItem(position: Int, child: CommentNode) {
        // Position -1 places a plain top-level row at the head of the adapter.
        if (position == -1) {
            commentsAdapter.add(0, CommentItem(null, child, 1, itemActionListener, null))
        } else {
            val groupItem = commentsAdapter.getItem(position) as CommentItem
            // When the new node has at most one child and the row at position has no group, only
            // the existing row is moved into a new expanded group. Otherwise a row one level
            // deeper is appended to the row's existing ExpandableNode.
            if (child.children.size <= 1 && groupItem.toggleListener == null) {
                val parent = groupItem.parentListener ?: return
                val index = parent.getPosition(groupItem)
                parent.remove(groupItem)
                val group = ExpandableNode(groupItem)
                groupItem.setExpandableGroup(group)
                // Same index rule as insertNewGroup: with index 2 and a groupCount of 5 after
                // removal, the group goes in at 1.
                if (index > parent.groupCount) {  // append at the end
                    parent.add(group)
                } else {
                    parent.add(index - 1, group)
                }
                group.isExpanded = true
            } else {
                val section = groupItem.toggleListener
                if (section != null && section is ExpandableNode) {
                    section.add(
                        CommentItem(
                            groupItem.item, child,
                            groupItem.depth + 1, itemActionListener, section
                        )
                    )
                }
            }
        }
    }

    /**
     * Each top-level node becomes its own expanded group appended at the end; an empty list adds
     * nothing, and only the elapsed time is logged.
     */
    private fun populateComments(list: List<CommentNode>) {
        val timeFinished = measureTimeMillis {
            for (child in list) {
                val groupItem = CommentItem(null, child, 1, itemActionListener)
                val group = ExpandableNode(groupItem)
                groupItem.setExpandableGroup(group)
                commentsAdapter.add(group)
                group.isExpanded = true
            }
        }
        Log2.log(TAG,"populateComments: fininshed in $timeFinished ms ")
    }

    private fun removeReply(
        item: CommentItem
    ) {
        // Both checks throw IllegalStateException if the row lacks a parent group or its own
        // group. The old group is removed and a new group headed by the same row goes in at the
        // derived index.
        val parent = checkNotNull(item.parentListener)
        val toggle = checkNotNull(item.toggleListener)
        val index = parent.getPosition(toggle)
        parent.remove(toggle)
        insertNewGroup(item, parent, index)
    }

    private fun insertNewGroup(
        item: CommentItem,
        parent: ExpandableNode,
        parentPos: Int
    ): ExpandableNode {
        // The row becomes the header of the new group and is linked back to it, so later code
        // finds the group through toggleListener.
        val section = ExpandableNode(item)
        item.setExpandableGroup(section)
        // parentPos is the index taken before removal; past the last index of the shrunk parent
        // the group is appended, otherwise it goes one slot earlier, e.g. index 4 with groupCount of 6
        // inserts at 3.
        if (parentPos > parent.groupCount) {  // append at the end
            parent.add(section)
        } else {
            parent.add(parentPos - 1, section)
        }
        // The group is expanded only after it is attached to the parent.
        section.isExpanded = true
        return section
    }

    /**
     * Undo path for a deleted row; position is the slot computed before removal.
     */
    private fun reinsertItem(position: Int, item: CommentItem) {
        // parent and toggle already removed from parent
        val parent = item.parentListener
        // For a top-level row, the adapter index comes from the comment's index in
        // viewModel.comments, not from position. It returns early on -1, on a null list or when
        // the comment is no longer listed.
        if (parent == null) {
            if (position == -1) {
                return
            }
            val comment = item.item
            val group = ExpandableNode(item)
            item.setExpandableGroup(group)
            val allComments = viewModel.comments.value
                ?: return
            val pos = allComments.indexOf(comment)
            if (pos == -1) {
                return
            }
            if (pos >= commentsAdapter.groupCount) {
                commentsAdapter.add(group)
                group.isExpanded = true
            } else {
                commentsAdapter.add(pos, group)
                group.isExpanded = true
            }
        } else {
            val newItem: Group
            // A row that had a group gets a fresh ExpandableNode, and a plain row is re-added as
            // is. Positions at or past childCount append.
            if (item.toggleListener != null) {
                val section = ExpandableNode(item)
                item.setExpandableGroup(section)
                newItem = section
            } else {
                newItem = item
            }
            if (position >= parent.childCount) {
                parent.add(newItem)
            } else {
                parent.add(position, newItem)
            }
            if (newItem is ExpandableNode) {
                newItem.isExpanded = true
            }
        }
    }

    @SuppressLint("RestrictedApi")
    private fun showCommentMenu(view: View, position: Int, item: CommentNode) {
        val popupMenu: PopupMenu

        // In right-to-left layouts the popup uses a wrapped theme; otherwise it uses the activity
        // context, and checkNotNull throws if the fragment is detached.
        if (resources.getBoolean(R.bool.is_rtl)) {
            val wrapper: Context = ContextThemeWrapper(activity, R.style.rtlMenuStyle)
            popupMenu = PopupMenu(wrapper, view)
        } else {
            popupMenu = PopupMenu(checkNotNull(activity), view)
        }
        popupMenu.inflate(R.menu.comment_menu)
        val menu = popupMenu.menu
        val commenter: Commenter? = viewModel.commenter.value
        val commenterSaved = commenter != null

        val reply = menu.getItem(0)
        reply.setTitle(Localization.translate("Reply"))
        reply.setIcon(AppCompatResources.getDrawable(checkNotNull(activity), R.drawable.ic_baseline_reply_24_v))
        reply.setVisible(true)

        val delete = menu.getItem(1)
        delete.setTitle(Localization.translate("Delete"))
        delete.setIcon(AppCompatResources.getDrawable(checkNotNull(activity), R.drawable.ic_baseline_delete_24))
        // Reply is always shown. Delete needs a saved commenter who either wrote the comment or
        // has commentsConfig.enabled set. Report is hidden only for one's own comment. E.g. a
        // saved commenter on someone else's comment with the config off sees reply and report
        // only.
        val isMyOwnComment = commenter != null && item.author.commenterHex == commenter.commenterHex
        val isAdmin = viewModel.commentsConfig.enabled
        delete.setVisible((isAdmin || isMyOwnComment) && commenterSaved)

        val report = menu.getItem(2)
        report.setTitle(Localization.translate("Report"))
        report.setIcon(AppCompatResources.getDrawable(checkNotNull(activity), R.drawable.ic_baseline_report_problem_24_v))
        val isEnabled = !isMyOwnComment || !commenterSaved
        report.isVisible = isEnabled
        popupMenu.setOnMenuItemClickListener {
            return@setOnMenuItemClickListener handleMenuItem(position, it)
        }
        // The deletion callback is registered each time a menu opens. The undo slot is taken
        // before removal: a top-level row keeps its adapter position, and a reply uses its parent
        // index minus 1, so a group at parent index 3 gives slot 2.
        viewModel.setOnPositionChanged {
            val shown = commentsAdapter.getItem(it) as CommentItem
            val shownParent = shown.parentListener
            val slot = if (shownParent == null) it else shownParent.getPosition(
                if (shown.item.children.isNotEmpty()) shown.toggleListener ?: shown else shown
            ) - 1
            val groupItem = resolveItem(it)
            cancelled = false
            // Duration -1 is Snackbar.LENGTH_SHORT.
            val snackbar = Snackbar.make(view, Localization.translate("Comment deleted"), -1)
            val undo = Localization.translate("Undo")
            snackbar.setAction(undo) { _ ->
                Log2.log(TAG, "snackbar: undo")
                cancelled = true
                reinsertItem(slot, groupItem)
            }
            snackbar.addCallback(object : Snackbar.Callback() {
                override fun onDismissed(snackbar: Snackbar?, event: Int) {
                    Log2.log(TAG, "snackbar: dismissed, pos=$position, cancelled=$cancelled")
                    // Any dismissal without undo, including timeout or swipe, confirms the
                    // deletion with the view model.
                    if (!cancelled) {
                        viewModel.onDeleteConfirmed(item)
                    }
                }
            })
            snackbar.show()
        }
        val activity = checkNotNull(activity)
        // The menu is shown through MenuPopupHelper to force icons; this restricted API is why the
        // lint warning is suppressed.
        val menuHelper = MenuPopupHelper(
            activity, popupMenu.menu as MenuBuilder, view
        )
        menuHelper.setForceShowIcon(true)
        menuHelper.show()
    }

    private fun handleMenuItem(position: Int, item: MenuItem): Boolean {
        // Delete calls reportPosition and report calls shareComment; every click is reported as
        // handled by returning true.
        when (item.itemId) {
            R.id.reply -> viewModel.clickComment(position)
            R.id.delete -> viewModel.reportPosition(position)
            R.id.report -> viewModel.shareComment(position)
        }

        return true
    }

    companion object Factory {
        private const val TAG = "CommentsFragment"

        fun newInstance(shortLandscapeId: String, hex: String?): CommentsFragment2 {
            val fragment = CommentsFragment2()
            val bundle = Bundle()
            bundle.putString("shortId", shortLandscapeId)
            // A null hex is left out of the bundle, so getHex later returns null.
            hex?.let { bundle.putString("hex", hex) }
            fragment.arguments = bundle
            return fragment
        }


    }

    fun setupViewModel(commentsAdapter: ItemAdapter) {
        // The adapter is stored before any observer is added, because commentsObserver and the
        // callbacks read it. The view model is scoped to the parent fragment, and checkNotNull
        // throws when there is none.
        this.commentsAdapter = commentsAdapter
        viewModel = ViewModelProviders.of(checkNotNull(parentFragment)).get(CommentsViewModel::class.java)
        viewModel.setPageId(getShortId())
        viewModel.loadState.addObserver(selectionObserver)
        viewModel.saving.addObserver(loadingObserver)
        viewModel.setOnCommentsLoaded {
            populateComments(it)
        }
        viewModel.comments.addObserver(commentsObserver)
        viewModel.setOnCommentSent { position, item ->
            addReplyItem(position, item)
        }
        viewModel.setOnCommentAdded { position, item ->
            insertComment(position, item)
        }
        // The sign-in observer is attached only if the LiveData has none, so a second setup does
        // not add another; it is tied to this fragment's lifecycle.
        if (!viewModel.signInFinished.hasObservers()) {
            viewModel.signInFinished.observe(this, Observer {
                commentsAdapter.notifyDataSetChanged()
            })
        }
        viewModel.setOnShareComment { subject, message ->
            sendAbuseEmail(subject, message)
        }
        // Page id and pending comment id are set before initialize so that it can use them.
        viewModel.setPendingCommentId(getHex())
        viewModel.initialize()
    }

    override fun onDestroy() {
        // This guard covers a fragment whose setupViewModel never ran; the lifecycle-bound sign-in
        // observer is not removed here.
        if (::viewModel.isInitialized) {
            viewModel.saving.removeObserver(loadingObserver)
            viewModel.comments.removeObserver(commentsObserver)
            viewModel.loadState.removeObserver(selectionObserver)
        }
        super.onDestroy()
    }

}
