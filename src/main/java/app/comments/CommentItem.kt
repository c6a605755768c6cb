/*
 * Renders one comment node as a Groupie list row, indented by depth and capped at maxDepth levels.
 * bind stores the view holder, then fills the progress view, message, debug hex and header. On
 * non-phone devices it also shows the side button and appends a tappable reply label to the
 * message. The private helpers read the stored holder and do nothing before the first bind. Taps
 * are not handled here: they are forwarded to the ItemListener callback with the holder's current
 * adapter position.
 */
package app.comments

import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import androidx.core.view.ViewCompat
import app.config2.DebugFlags
import app.device.DeviceInfo
import app.comments2.CommentNode
import app.i18n.Localization
import com.xwray.groupie.ExpandableGroup
import com.xwray.groupie.ExpandableItem
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import util.ResourceUtils
import ui.dp
import ui.setVisibleOrGone
import yo.app.R
import java.util.Locale

/**
 * depth sets the indentation and decides when the parent's name is added to the header; parent is
 * read only for that header.
 */
class CommentItem(val parent: CommentNode?, val item: CommentNode, val depth: Int = 0, val callback: ItemListener? = null, val parentListener: ExpandableNode? = null) : Item<GroupieViewHolder>(), ExpandableItem {
    var toggleListener: ExpandableNode? = null
        private set
    val maxDepth = 3
    /**
     * The holder from the last bind; refreshBody, bindHeader and applyHeaderStyle return early
     * while it is null.
     */
    var holder: GroupieViewHolder? = null
        private set
    /**
     * Read on each bind and refreshBody: when true, the progress view is shown and the More button
     * is hidden.
     */
    var expanded: Boolean = false

    override fun getLayout(): Int = R.layout.comment_item_view

    /**
     * The button is disabled before the callback so that repeated taps cannot report the same row
     * twice while the request is pending.
     */
    private fun onMoreClick(viewHolder: GroupieViewHolder, owner: CommentItem, moreBtn: View) {
        viewHolder.getMoreButton().isEnabled = false
        callback?.onItemRemoved(viewHolder.bindingAdapterPosition, owner)
    }

    override fun bind(b: GroupieViewHolder, position: Int) {
        holder = b
        val margin = b.itemView.context.dp(12)
        val baseMargin = b.itemView.context.resources.getDimensionPixelSize(R.dimen.base_content_margin)
        val horizontalMargin = b.itemView.context.resources.getDimensionPixelSize(R.dimen.double_content_margin)
        // Indentation grows by one horizontal margin per level and is capped: depth 2 adds one
        // horizontal margin, while depth 3 or deeper adds maxDepth (3) of them.
        val marginStart = margin + baseMargin +
                (if (depth >= maxDepth) maxDepth * horizontalMargin else horizontalMargin * (depth - 1))
        val view = b.root
        ViewCompat.setPaddingRelative(view, marginStart, view.paddingTop, baseMargin, view.paddingBottom)
        b.getProgressView().setVisibleOrGone(expanded)
        refreshBody()
        b.getHexView().setVisibleOrGone(DebugFlags.isDebug)
        b.getHexView().text = item.hex
        bindHeader(item)

        val button = b.getButtonView()
        button.setVisibleOrGone(!DeviceInfo.isPhone)
        button.setOnClickListener { v -> onItemClick(this, b, v) }
        // This runs on every bind, so a row that is rebound is reported again.
        callback?.onItemInserted(position, this)
        // This replaces the plain message text set by refreshBody with the message plus the reply
        // label.
        if (!DeviceInfo.isPhone) bindReplyLink(b, item)
    }

    private fun refreshBody() {
        val b = holder ?: return
        b.getMessageView().text = item.message
        b.getMessageView().setClickable(true)
        if (!expanded) {
            bindMoreButton(b, item)
        } else {
            b.getMoreButton().setVisibleOrGone(false)
        }
    }

    private fun bindReplyLink(b: GroupieViewHolder, c: CommentNode) {
        // LinkMovementMethod is required for the TextView to pass taps to the ClickableSpan below.
        b.getMessageView().movementMethod = LinkMovementMethod.getInstance()
        val posfix = Localization.translate("Reply")
        val reply = posfix.uppercase(Locale.getDefault())
        val sb = SpannableStringBuilder()
        sb.append(c.message)
        sb.append("      ")
        sb.append(reply)
        val clickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(v: View) {
                callback?.onItemBound(b.bindingAdapterPosition, c)
            }

            override fun updateDrawState(ds: TextPaint) { // remove underline
                ds.isUnderlineText = false // default is true
            }
        }
        // The ranges are taken before the trailing space is appended, so they cover only the
        // label: for message "Hi" and label "REPLY", the length is 2 + 6 + 5 = 13 and the spans
        // cover 8..13.
        sb.setSpan(clickableSpan, sb.length - reply.length, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.setSpan(StyleSpan(Typeface.BOLD), sb.length - reply.length, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.setSpan(AbsoluteSizeSpan(11, true), sb.length - reply.length, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.setSpan(ForegroundColorSpan(Color.parseColor("#ff979797")), sb.length - reply.length, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.append(" ")
        b.getMessageView().text = sb
    }

    private fun bindMoreButton(b: GroupieViewHolder, c: CommentNode) {
        // More is offered only for a node that has replies, none of them loaded, and a level equal
        // to maxDepth.
        val needMore = c.hasReplies() && c.children.isEmpty() && c.level == maxDepth
        b.getMoreButton().setVisibleOrGone(needMore)
        if (needMore) {
            b.getMoreButton().isEnabled = true
            b.getMoreButton().text = "${Localization.translate("More")}..."
            b.getMoreButton().setOnClickListener { view: View -> this.onMoreClick(b, this, view) }
        }
    }

    override fun setExpandableGroup(onToggleListener: ExpandableGroup) {
        // The group must be an ExpandableNode, because any other ExpandableGroup makes this cast
        // throw.
        this.toggleListener = onToggleListener as ExpandableNode
    }

    private fun onItemClick(owner: CommentItem, viewHolder: GroupieViewHolder, button: View) {
        owner.callback?.onItemViewCreated(button, viewHolder.bindingAdapterPosition, owner.item)
    }

    private fun bindHeader(a: CommentNode) {
        val b = holder ?: return
        val name = displayName(a)
        val nameSpan = SpannableStringBuilder()
        nameSpan.append(name)
        if (a.moderator) {
            applyHeaderStyle(nameSpan, 0, name.length)
        }
        val c = parent
        // Rows deeper than the indentation cap all sit at the same offset, so their header names
        // the parent they reply to.
        if (c != null && depth > maxDepth) {
            val parentName = displayName(c)
            if (b.itemView.context.resources.getBoolean(R.bool.is_rtl)) {
                // Inserting at 0 builds "parent <- name", and the name's existing spans move with
                // the name.
                nameSpan.insert(0, " <- ")
                nameSpan.insert(0, parentName)
                // When the parent is a moderator, its label is exactly parentName, so the range
                // starts at 0.
                if (c.moderator) applyHeaderStyle(nameSpan, 0, parentName.length)
            } else {
                nameSpan.append(" -> ")
                nameSpan.append(parentName)
                // The parent's name is the suffix here, so its range is counted back from the end.
                if (c.moderator) applyHeaderStyle(nameSpan, nameSpan.length - parentName.length, nameSpan.length)
            }
        }
        val textView = b.getNameView()
        textView.text = nameSpan
    }

    /** The author's name, or the moderator label for a moderator's comment. */
    private fun displayName(n: CommentNode): String =
        if (!n.moderator) n.author.name else if (DebugFlags.isDebug) "WeatherApp(${n.author.name})" else "WeatherApp"

    private fun applyHeaderStyle(nameSpan: SpannableStringBuilder, start: Int, end: Int) {
        val b = holder ?: return
        val context = b.itemView.context
        nameSpan.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val brandColor = ResourceUtils.getColor(context, R.color.yobrand_text_color)
        nameSpan.setSpan(ForegroundColorSpan(brandColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

}

// Views of the comment row (layout comment_item_view).
private fun GroupieViewHolder.getNameView(): android.widget.TextView = itemView.findViewById(R.id.comment_name)

private fun GroupieViewHolder.getMessageView(): android.widget.TextView = itemView.findViewById(R.id.comment_message)

private fun GroupieViewHolder.getHexView(): android.widget.TextView = itemView.findViewById(R.id.comment_hex)

private fun GroupieViewHolder.getMoreButton(): android.widget.Button = itemView.findViewById(R.id.comment_more)

private fun GroupieViewHolder.getProgressView(): View = itemView.findViewById(R.id.comment_progress)

private fun GroupieViewHolder.getButtonView(): View = itemView.findViewById(R.id.comment_button)
