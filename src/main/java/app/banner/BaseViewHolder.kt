/*
 * Common contract that the adapter binds through and SwipeCallback reads to decide drag, swipe and
 * active drawing.
 */
package app.banner

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder<T : ItemFlags?>(itemView: View) : RecyclerView.ViewHolder(
    itemView
) {
    @JvmField
    var pinned: Boolean = false
    abstract fun bindItem(index: Int, item: T)
    abstract fun setSwipeEnabled(value: Boolean)
    abstract fun canSwipe(): Boolean
    abstract fun setActive(value: Boolean)
}
