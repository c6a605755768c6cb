/*
 * A RecyclerView that installs its own grid layout manager, spaces items with an item decoration
 * that reads two spacing fields, and overrides focus search to hold focus on the first or last
 * adapter item. Spacing and the edge flags stay 0 and false until initBaseAttributes or the
 * setters run. The decoration reads the fields at each layout, so the setters only need to
 * invalidate decorations.
 */
package yo.tv.api25copy.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import yo.app.R;

/**
 * Base of the grid views (a copy of the leanback grid kept for API 25): a RecyclerView with a grid
 * layout manager whose "rows" run across the orientation, item spacing from the leanback grid
 * attributes, and focus that may be kept at the front and end edges.
 */
public abstract class BaseGridView extends RecyclerView {
    /**
     * Grid layout where numRows is the count across the orientation and rowHeight the fixed item
     * size in that direction (0 = from the item's own layout).
     */
    public static class GridLayoutManager extends androidx.recyclerview.widget.GridLayoutManager {
        /**
         * A value of 0 or below leaves the layout params at the size the superclass gives.
         */
        private int rowHeight = 0;

        public GridLayoutManager(Context context) {
            super(context, 1);
        }

        public void setNumRows(int numRows) {
            // Clamped to at least 1, so setNumRows(0) or setNumRows(-3) gives one span;
            // GridLayoutManager's setSpanCount rejects counts below 1.
            setSpanCount(Math.max(1, numRows));
        }

        public void setRowHeight(int height) {
            rowHeight = height;
            requestLayout();
        }

        public int getRowHeight() {
            return rowHeight;
        }

        /**
         * In a vertical grid the spans run horizontally, so rowHeight fixes the width. In a
         * horizontal grid it fixes the height. Example: vertical with rowHeight 120 gives lp.width
         * = 120 and keeps the height.
         */
        private RecyclerView.LayoutParams applyRowHeight(RecyclerView.LayoutParams lp) {
            if (rowHeight > 0) {
                if (getOrientation() == VERTICAL) {
                    lp.width = rowHeight;
                } else {
                    lp.height = rowHeight;
                }
            }
            return lp;
        }

        @Override
        public RecyclerView.LayoutParams generateDefaultLayoutParams() {
            return applyRowHeight(super.generateDefaultLayoutParams());
        }

        @Override
        public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
            return applyRowHeight(super.generateLayoutParams(c, attrs));
        }

        @Override
        public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
            return applyRowHeight(super.generateLayoutParams(lp));
        }
    }

    protected final GridLayoutManager layoutManager;
    private int horizontalSpacing;
    private int verticalSpacing;
    private boolean focusOutFront;
    private boolean focusOutEnd;

    public BaseGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        layoutManager = new GridLayoutManager(context);
        setLayoutManager(layoutManager);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setHasFixedSize(true);
        setChildrenDrawingOrderEnabled(true);
        // Each item gets only a right and a bottom offset. With horizontal spacing 8, every item,
        // including the last in a row, has 8px after it and none before it.
        addItemDecoration(new ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
                outRect.set(0, 0, horizontalSpacing, verticalSpacing);
            }
        });
    }

    /**
     * Reads the leanback grid attributes: item spacing and whether focus may leave at the edges.
     */
    protected void initBaseAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.lbBaseGridView);
        focusOutFront = a.getBoolean(R.styleable.lbBaseGridView_focusOutFront, false);
        focusOutEnd = a.getBoolean(R.styleable.lbBaseGridView_focusOutEnd, false);
        // The leanback margin attribute wins. The android spacing attribute is the fallback, and 0
        // is used when neither is set.
        int margin = a.getDimensionPixelSize(R.styleable.lbBaseGridView_horizontalMargin,
                a.getDimensionPixelSize(R.styleable.lbBaseGridView_android_horizontalSpacing, 0));
        setHorizontalSpacing(margin);
        margin = a.getDimensionPixelSize(R.styleable.lbBaseGridView_verticalMargin,
                a.getDimensionPixelSize(R.styleable.lbBaseGridView_android_verticalSpacing, 0));
        setVerticalSpacing(margin);
        a.recycle();
    }

    public void setHorizontalSpacing(int spacing) {
        horizontalSpacing = spacing;
        invalidateItemDecorations();
    }

    public void setVerticalSpacing(int spacing) {
        verticalSpacing = spacing;
        invalidateItemDecorations();
    }

    /**
     * Focus stays inside at the first/last item unless focusOutFront/focusOutEnd allow leaving.
     */
    @Override
    public View focusSearch(View focused, int direction) {
        View result = super.focusSearch(focused, direction);
        // With no focused view, or when the found view lies inside this grid, the edge rules don't
        // apply and focus moves normally.
        if (focused == null || (result != null && isAncestorOf(result))) return result;
        int position = getChildAdapterPosition(focused);
        int count = getAdapter() == null ? 0 : getAdapter().getItemCount();
        boolean vertical = layoutManager.getOrientation() == GridLayoutManager.VERTICAL;
        boolean back = vertical ? direction == FOCUS_UP : direction == FOCUS_LEFT;
        boolean forward = vertical ? direction == FOCUS_DOWN : direction == FOCUS_RIGHT;
        // Example: in a vertical grid with focus on item 0, FOCUS_UP with focusOutFront false
        // returns the focused view, so focus stays. With 10 items, FOCUS_DOWN from item 9 does the
        // same when focusOutEnd is false. Only the first and last positions are held, not whole
        // edge rows.
        if (back && position == 0 && !focusOutFront) return focused;
        if (forward && position == count - 1 && !focusOutEnd) return focused;
        return result;
    }

    private boolean isAncestorOf(View view) {
        // Walks every parent, so a view nested deep inside an item still counts as inside this
        // grid.
        for (android.view.ViewParent p = view.getParent(); p != null; p = p.getParent()) {
            if (p == this) return true;
        }
        return false;
    }
}
