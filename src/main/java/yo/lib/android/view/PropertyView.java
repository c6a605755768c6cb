/*
 * Shows a title and an optional summary as a vertical property row inflated from a layout. The
 * constructor chain always reaches init. init inflates the layout, keeps the two text views for
 * the setters and getters, and sets the summary's visibility from a styled attribute.
 */
package yo.lib.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources.InputIds;
import app.resources.DialogIds;
import app.resources.StyleableIds;

public class PropertyView extends LinearLayout {
    private TextView mySummary;
    private TextView myTitle;

    public PropertyView(Context context) {
        this(context, null);
    }

    public PropertyView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public PropertyView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(attributeSet, defStyleAttr);
    }

    private void init(AttributeSet attributeSet, int defStyleAttr) {
        setOrientation(VERTICAL);
        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(DialogIds.propertyLayout, this, true);
        this.myTitle = (TextView) findViewById(InputIds.title);
        this.mySummary = (TextView) findViewById(InputIds.summary);
        TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, StyleableIds.styleableIds, defStyleAttr, 0);
        // The attribute is read against StyleableIds.styleableIds with the given default style; if
        // it is absent, the summary stays visible because the default is true.
        setSummaryVisible(typedArray.getBoolean(StyleableIds.zeroIndex, true));
        // The TypedArray must be recycled once the value has been read.
        typedArray.recycle();
    }

    public TextView getSummary() {
        return this.mySummary;
    }

    public TextView getTitle() {
        return this.myTitle;
    }

    public void setSummary(CharSequence charSequence) {
        this.mySummary.setText(charSequence);
    }

    public void setSummaryVisible(boolean visible) {
        // GONE, unlike INVISIBLE, also frees the summary's space, so the row shrinks to the title
        // alone.
        this.mySummary.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setTitle(CharSequence charSequence) {
        this.myTitle.setText(charSequence);
    }

    /**
     * Unlike in CheckedPropertyView, the padding goes on this view itself, and its left and right
     * padding are kept.
     */
    public void setTopBottomPadding(int padding) {
        setPadding(getPaddingLeft(), padding, getPaddingRight(), padding);
    }
}
