/*
 * Binds a LocationItem into a recycled list row and turns the row's taps into ItemCallback
 * signals: a row tap posts postInfoClick, the info button posts postPress with the button as the
 * view, a clickable icon posts postIconClick and the action button posts postLongPress. Drag
 * starts do not go through the callback but through longClickListener, which the owner sets. Each
 * bind resets elevation, listeners and visibility, because the holder is reused for other items.
 * Views the layout may lack (subtitle, progress, action button, badge, footer) are held as
 * nullable and skipped when absent.
 */
package app.banner

import android.annotation.SuppressLint
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.google.android.material.button.MaterialButton
import res.ResDimens
import app.weather.list.ViewIds
import yo.location.ui.mp.search.view.LocationItem
import app.widget.icons.WidgetIconHelper

/**
 * myCanSwipe is read by canSwipe and can be changed after construction through setSwipeEnabled.
 */
class ItemViewHolder(view: View, private val callback: ItemCallback, pinned: Boolean, private var myCanSwipe: Boolean) :
    BaseViewHolder<ItemFlags>(view) {
    private val titleView: TextView = itemView.findViewById<TextView>(ViewIds.title)
    private val iconView: ImageView = itemView.findViewById<ImageView>(ViewIds.icon)
    private val infoButton: View = itemView.findViewById<View>(ViewIds.info_button)
    private val subtitleView: TextView? = itemView.findViewById<TextView>(ViewIds.subtitle)
    private val progressBar: ProgressBar? = itemView.findViewById<ProgressBar>(ViewIds.progress)
    private val actionButton: Button? = itemView.findViewById<Button>(ViewIds.action_button)

    init {
        itemView.findViewById<View>(ViewIds.drag_handle)
    }

    private val badgeContainer: View? = itemView.findViewById<View>(ViewIds.badge)
    private val footerView: TextView? = itemView.findViewById<TextView>(ViewIds.footer)

    init {
        // Passes the constructor flag to the base holder's pinned property.
        this.pinned = pinned
    }

    override fun canSwipe(): Boolean {
        return myCanSwipe
    }
    /**
     * Receives this holder when a drag should start, from a long press on the row or a touch-down
     * on the icon; both are wired only for draggable items.
     */
    var longClickListener: ((BaseViewHolder<in ItemFlags>) -> Unit)? = null

    /**
     * Items that are not LocationItem are ignored, so the row keeps whatever the previous binding
     * showed.
     */
    override fun bindItem(index: Int, item: ItemFlags) {
        if (item is LocationItem) {
            bindItem(index, item)
        }
    }

    override fun setSwipeEnabled(enabled: Boolean) {
        myCanSwipe = enabled
    }

    /**
     * An active row is raised to 16 elevation; bindItem drops it back to 0 so a recycled row never
     * stays raised.
     */
    override fun setActive(active: Boolean) {
        if (active) {
            ViewCompat.setElevation(itemView, 16f)
        } else {
            ViewCompat.setElevation(itemView, 0f)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    fun bindItem(index: Int, item: LocationItem) {
        ViewCompat.setElevation(itemView, 0f)
        val hasActions = item.actionsEnabled
        titleView.setText(item.title)
        val loading = item.isLoading
        val showIcon = item.iconType != LocationItem.LocationType.NONE && !loading
        iconView.setVisibility(if (showIcon) View.VISIBLE else View.GONE)
        if (showIcon) {
            val ix: Int = SearchIconMapper.getSearchIconRes(item.iconType)
            iconView.setImageResource(ix)
        }
        // Cleared first so a row rebound from a draggable item to a non-draggable one loses the
        // old long-press handler.
        itemView.setOnLongClickListener(null)
        if (item.isDraggable) {
            itemView.setOnLongClickListener {
                longClickListener?.invoke(this)
                true
            }
        }
        // Re-enabled on every bind because a click disables the button to block repeated presses
        // until the row is bound again.
        infoButton.setEnabled(true)
        infoButton.setVisibility(if (item.isInfoVisible) View.VISIBLE else View.GONE)
        infoButton.setOnClickListener { v ->
            infoButton.setEnabled(false)
            callback.postPress(v, item)
        }
        if (showIcon && item.isIconClickable) {
            iconView.setEnabled(true)
            // The listener removes itself on the first click, so the icon posts at most once per
            // bind.
            iconView.setOnClickListener { v ->
                iconView.setOnClickListener(null)
                callback.postIconClick(item)
            }
        } else {
            iconView.setEnabled(false)
            iconView.setOnClickListener(null)
        }
        if (item.isDraggable) {
            iconView.setEnabled(true)
            // Returning true on ACTION_DOWN consumes the touch so the drag starts at once, without
            // waiting for a long press.
            iconView.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent): Boolean {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        longClickListener?.invoke(this@ItemViewHolder)
                        return true
                    }
                    return false
                }
            })
        } else {
            iconView.setOnTouchListener(null)
        }
        itemView.setOnClickListener { v ->
            callback.postInfoClick(item)
        }
        val hasSubtitle = !TextUtils.isEmpty(item.subtitle)
        val wantsAction = hasActions && item.isActionVisible
        subtitleView?.setVisibility(if (hasSubtitle) View.VISIBLE else View.GONE)
        if (hasSubtitle) {
            subtitleView?.setText(item.subtitle)
        }
        // Progress and action visibility are only updated when actions are enabled; otherwise both
        // keep their state from an earlier binding.
        if (hasActions) {
            progressBar?.setVisibility(if (loading) View.VISIBLE else View.GONE)
            actionButton?.setVisibility(if (item.isActionVisible) View.VISIBLE else View.GONE)
        }
        if (wantsAction && actionButton != null) {
            // The layout's action button must be a MaterialButton, or this cast throws.
            val actionButton = actionButton as MaterialButton
            val actionResId: Int = SearchIconMapper.getSearchIconRes(item.actionIconType)
            actionButton.setIconResource(actionResId)
            actionButton.setIconPadding(itemView.getContext().getResources().getDimensionPixelSize(ResDimens.action_icon_padding))
            actionButton.setText(item.actionText)
            actionButton.setOnClickListener { v -> callback.postLongPress(item) }
        }
        // The badge shows while weather loads or once it exists; its text and icon need weather,
        // and its spinner shows only while loading, so both can appear together.
        if (badgeContainer != null) {
            var showBadge = false
            if (item.isWeatherLoading || item.weather != null) {
                showBadge = true
            }
            badgeContainer.setVisibility(if (showBadge) View.VISIBLE else View.GONE)
            val weather = item.weather
            val hasWeather = weather != null
            val tv = badgeContainer.findViewById<TextView>(ViewIds.badge_text)
            tv.setVisibility(if (hasWeather) View.VISIBLE else View.GONE)
            val iv = badgeContainer.findViewById<ImageView>(ViewIds.icon)
            iv.setVisibility(if (hasWeather) View.VISIBLE else View.GONE)
            if (weather != null) {
                tv.setText(weather.temperature)
                // The drawn resource id is the default icon id plus the weather's icon index, used
                // directly as a resource id.
                var iconIndex: Int = WidgetIconHelper.getDefaultIcon()
                iconIndex += weather.iconIndex
                iv.setImageResource(iconIndex)
            }
            val pt = badgeContainer.findViewById<ProgressBar>(ViewIds.badge_progress)
            pt.setVisibility(if (item.isWeatherLoading) View.VISIBLE else View.GONE)
        }
        // Footer shows only when the view exists and the item has footer text.
        val hasFooterText = footerView != null && item.footerText != null
        footerView?.setVisibility(if (hasFooterText) View.VISIBLE else View.GONE)
        if (hasFooterText) {
            footerView?.setText(item.footerText)
        }
    }
}
