/*
 * Drives ItemTouchHelper for the list. For each holder it allows vertical drag when canSwipe is
 * true and horizontal swipe when pinned is true, so the directions passed to the constructor are
 * not used. Moves and swipes are reported as layout positions to listeners the owner sets. The
 * holder's setActive tracks whether a gesture is under way.
 */
package app.banner

import android.graphics.Canvas
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

class SwipeCallback() : ItemTouchHelper.SimpleCallback(
    ItemTouchHelper.DOWN or ItemTouchHelper.UP,
    ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
) {
    private var moveListener: ((Int, Int) -> Unit)? = null
    private var clearListener: (()->Unit)? = null
    private var swipeListener: ((Int) -> Unit)? = null

    fun setMoveListener(listener: ((Int, Int) -> Unit)?) {
        moveListener = listener
    }

    fun setSwipeListener(listener: ((Int) -> Unit)?) {
        swipeListener = listener
    }

    /**
     * With long-press drag off, a drag starts only when the owner calls ItemTouchHelper.startDrag.
     */
    override fun isLongPressDragEnabled(): Boolean {
        return false
    }

    override fun getMovementFlags(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ): Int {
        // dragging up/down when canSwipe() is set, swiping left/right when pinned
        var flags = 0
        // Holders of other types get 0 and cannot move; for example, canSwipe true with pinned
        // false gives drag UP/DOWN and no swipe.
        if (viewHolder is BaseViewHolder<*>) {
            val holder = viewHolder as BaseViewHolder<*>
            if (holder.canSwipe()) flags = flags or ItemTouchHelper.Callback.makeFlag(
                ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP or ItemTouchHelper.DOWN
            )
            if (holder.pinned) flags = flags or ItemTouchHelper.Callback.makeFlag(
                ItemTouchHelper.ACTION_STATE_SWIPE, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
            )
        }
        return flags
    }

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float, dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        (viewHolder as BaseViewHolder<*>).setActive(isCurrentlyActive)
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder
    ): Boolean {
        // A drag may not pass onto a row whose canSwipe is false, so such rows stay in place.
        if (target is BaseViewHolder<*>) {
            if (!target.canSwipe()) return false
        }
        val fromPosition = viewHolder.layoutPosition
        val toPosition = target.layoutPosition
        if (moveListener != null) moveListener!!.invoke(fromPosition, toPosition)
        return true
    }

    /**
     * The direction is not passed on; the listener gets only the position.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        if (swipeListener != null) swipeListener!!.invoke(viewHolder.layoutPosition)
    }

    /**
     * Ends the active state when the gesture is over, whether the row was dropped or swiped.
     */
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        if (viewHolder is BaseViewHolder<*>) {
            viewHolder.setActive(false)
        }
        super.clearView(recyclerView, viewHolder)
        if (clearListener != null) clearListener!!.invoke()
    }
}
