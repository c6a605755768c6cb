/*
 * Binds one LandscapeViewItem into a grid cell: the picture through ItemBinder or a Picasso
 * placeholder, badge icons chosen from the item's flags, an optional title with a trial badge, and
 * selection, activation and click handlers. Every badge is hidden first and then switched on case
 * by case. Listeners are cleared before being set again. As a result, a recycled cell keeps
 * nothing from its previous item. Clicks report the holder's current layout position back to the
 * ItemBinder.
 */
package ui.callbacks

import android.graphics.drawable.Drawable
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.actionmode.CategoryViewItem
import app.actionmode.LandscapeViewItem
import yo.app.R
import app.util.view.setVisibleOrGone
import category.ui.BaseItemHolder
import com.squareup.picasso.Picasso
import app.device.DeviceInfo
import app.device2.MemoryFormatter

class LandscapeItemViewHolder(
    itemView: View,
    private val model: ItemBinder
) : BaseItemHolder(itemView) {

    /**
     * Set by the owner through setLockedDrawable; while it is null, the locked icon is shown with
     * no image.
     */
    private var lockedDrawable: Drawable? = null

    private val titleContainer: View =
        itemView.findViewById(R.id.titleContainer)
    private val titleView: TextView =
        titleContainer.findViewById(R.id.text)
    private val trialIcon: ImageView =
        titleContainer.findViewById(R.id.iv_trial)
    private val trialStandaloneIcon: ImageView =
        itemView.findViewById(R.id.iv_trial_standalone)
    private val pictureView: ImageView =
        itemView.findViewById(R.id.picture)
    private val lockedIcon: ImageView =
        itemView.findViewById(R.id.iv_locked)
    private val newLockedIcon: ImageView =
        itemView.findViewById(R.id.iv_new_locked)
    private val newIcon: ImageView =
        itemView.findViewById(R.id.iv_new)
    private val bottomRightIcon: ViewGroup =
        itemView.findViewById(R.id.bottom_right_icon)
    private val footerView: View =
        itemView.findViewById(R.id.footer)
    private val propertiesView: View =
        itemView.findViewById(R.id.properties)
    private val footerTitle: TextView =
        footerView.findViewById(R.id.text)

    fun setLockedDrawable(lockedDrawable: Drawable?) {
        this.lockedDrawable = lockedDrawable
    }

    override fun bindItem(
        position: Int,
        categoryViewItem: CategoryViewItem,
        item: LandscapeViewItem
    ) {
        model.removeItem(item)

        var titleVisible: Boolean

        setVisibleOrGone(propertiesView, item.premium)

        val imagePath = item.thumbnailPath

        // When the category is hidden or the item has no thumbnail, loading a URL into pictureView
        // with a placeholder still replaces any earlier Picasso request for that view. This way a
        // recycled cell does not later receive another item's picture.
        if (categoryViewItem.visible && !imagePath.isNullOrEmpty()) {
            model.loadImage(position, item, pictureView)
        } else {
            val emptyImageUrl = "file:///sdcard/nofileatall.jpg"
            Picasso.get()
                .load(emptyImageUrl)
                .placeholder(R.drawable.placeholder)
                .into(pictureView)
        }

        setVisibleOrGone(trialStandaloneIcon, false)
        setVisibleOrGone(trialIcon, false)

        setVisibleOrGone(lockedIcon, false)
        setVisibleOrGone(newLockedIcon, false)
        setVisibleOrGone(newIcon, false)
        // For listed items, the lock shows whenever the item is not unlocked, and purchased picks
        // the new variant. For example, purchased and locked shows lockedIcon plus newLockedIcon,
        // while purchased and unlocked shows only newIcon.
        if (item.visibleInList) {

            val purchased: Boolean = item.purchased

            val available: Boolean = item.unlocked

            lockedIcon.visibility = if (available) View.GONE else View.VISIBLE

            if (!available) {
                lockedIcon.setImageDrawable(lockedDrawable)
            }

            setVisibleOrGone(newLockedIcon, purchased && !available)
            setVisibleOrGone(newIcon, purchased && available)

        } else {
            // Unlisted items choose at most one badge from purchased and bookmarked; with neither
            // flag set, all three badges stay hidden.
            val purchased: Boolean = item.purchased

            val bookmarked: Boolean = item.bookmarked

            setVisibleOrGone(newIcon, purchased && !bookmarked)
            setVisibleOrGone(lockedIcon, !purchased && bookmarked)
            setVisibleOrGone(newLockedIcon, purchased && bookmarked)
        }

        titleVisible = item.enabled && !item.bookmarked

        setVisibleOrGone(titleContainer, titleVisible)
        if (titleVisible && !item.bookmarked) {

            val title: String = item.title ?: ""
            titleView.visibility = if (TextUtils.isEmpty(title)) View.GONE else View.VISIBLE
            titleView.text = title

            val padding: Int = itemView.context.resources.getDimensionPixelSize(R.dimen.itemPadding)

            val pinned: Boolean = item.pinned

            // A pinned title drops its left padding to 0 and shows the trial icon in its place;
            // otherwise it gets the itemPadding dimension in pixels.
            val titleLeftPadding = if (pinned) 0 else padding

            setVisibleOrGone(trialIcon, pinned)

            titleView.setPadding(
                titleLeftPadding,
                titleView.paddingTop,
                titleView.paddingRight,
                titleView.paddingBottom
            )

        } else if (item.pinned) {

            // With the title hidden, a pinned item shows only the standalone trial badge and none
            // of the other three badges.
            setVisibleOrGone(newIcon, false)
            setVisibleOrGone(newLockedIcon, false)
            setVisibleOrGone(lockedIcon, false)

            setVisibleOrGone(trialStandaloneIcon, item.pinned)


        }



        itemView.setOnLongClickListener(null)
        itemView.onFocusChangeListener = null
        itemView.setOnClickListener(null)


        itemView.isSelected = item.premium
        // On TV, a premium item also takes focus when bound.
        if (DeviceInfo.isTv) {
            if (item.premium) {
                itemView.isSelected = true
                itemView.requestFocus()
            }
        }
        itemView.isActivated = item.hidden

        itemView.setOnLongClickListener { view: View ->
            this.onItemLongClick(this, item, view)
        }

        itemView.setOnClickListener { view: View ->
            this.onItemClick(
                this,
                item,
                view
            )
        }



        if (Build.VERSION.SDK_INT >= 21) {
            // clipToOutline exists only from API 21, so older devices show the picture unclipped.
            pictureView.clipToOutline = true
        }

        setVisibleOrGone(bottomRightIcon, item.night)



        setVisibleOrGone(footerView, item.favorite)

        if (item.favorite) {
            footerTitle.text = MemoryFormatter.format(item.timestamp)
        }
    }

    /**
     * layoutPosition is read at click time rather than captured at bind, so the reported position
     * stays right after items move.
     */
    private fun onItemClick(holder: LandscapeItemViewHolder, item: LandscapeViewItem, view: View) {
        holder.model.bindItem(holder.layoutPosition, item)
    }

    private fun onItemLongClick(
        holder: LandscapeItemViewHolder,
        item: LandscapeViewItem,
        view: View
    ): Boolean {
        // Returning true consumes the long press; false lets the view continue its normal
        // handling.
        return holder.model.isItemLoaded(holder.layoutPosition, item)
    }

}
