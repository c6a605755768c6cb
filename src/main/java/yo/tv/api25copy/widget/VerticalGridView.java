/*
 * Sets up a vertical grid by fixing the layout manager's orientation and reading the
 * lbVerticalGridView style attributes. The column width and column count become the layout
 * manager's row height and row count.
 */
package yo.tv.api25copy.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import yo.app.R;

public class VerticalGridView extends BaseGridView {
    public VerticalGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        layoutManager.setOrientation(1);
        applyAttributes(context, attrs);
    }

    protected void applyAttributes(Context context, AttributeSet attrs) {
        initBaseAttributes(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.lbVerticalGridView);
        this.setColumnWidth(a);
        // Index 1 holds the column count; without a value the grid has one column.
        this.setNumColumns(a.getInt(1, 1));
        a.recycle();
    }

    /**
     * Each setter requests a layout so the new value takes effect on the next layout pass.
     */
    public void setColumnWidth(int width) {
        layoutManager.setRowHeight(width);
        this.requestLayout();
    }

    void setColumnWidth(TypedArray a) {
        // peekValue is null when index 0 (the column width) is absent, and the current width is
        // then kept; getLayoutDimension also accepts match_parent and wrap_content values.
        TypedValue v = a.peekValue(0);
        if(v != null) {
            int width = a.getLayoutDimension(0, 0);
            this.setColumnWidth(width);
        }

    }

    public void setNumColumns(int numColumns) {
        layoutManager.setNumRows(numColumns);
        this.requestLayout();
    }
}
