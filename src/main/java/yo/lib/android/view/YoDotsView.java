/*
 * Shows a row of dot views, one per item, with at most one marked as selected through its
 * activated state; the dots take their background from drawableRes.
 */
package yo.lib.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import app.resources.DialogIds;

public class YoDotsView extends LinearLayout {
    private int drawableRes;

    public YoDotsView(Context context) {
        this(context, null);
    }

    public YoDotsView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public YoDotsView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    private void init() {
        setOrientation(HORIZONTAL);
    }

    /**
     * Affects only dots that later setItemsCount calls create, so it must be called first for the
     * drawable to show.
     */
    public void setDrawableRes(int drawableRes) {
        this.drawableRes = drawableRes;
    }

    public void setItemsCount(int count) {
        // All dots are rebuilt on each call; a count of 0 or less leaves the row empty, and any
        // earlier selection is lost.
        removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < count; i++) {
            View dot = inflater.inflate(DialogIds.dotLayout, this, false);
            dot.setBackgroundResource(this.drawableRes);
            addView(dot);
        }
    }

    /**
     * An index outside 0 to childCount-1, such as -1, deactivates every dot.
     */
    public void setSelected(int index) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            getChildAt(i).setActivated(i == index);
        }
    }
}
