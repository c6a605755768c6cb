/*
 * Shows a title, a summary and a radio button as one selectable row, built from an inflated
 * layout. The three child views are looked up once in init and kept in fields. Every setter and
 * getter delegates to those fields, so init must run before any of them is called, which each
 * constructor ensures.
 */
package yo.lib.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import app.resources.InputIds;
import app.resources.DialogIds;

public class CheckedPropertyView extends LinearLayout {
    private RadioButton myRadioButton;
    private TextView mySummary;
    private TextView myTitle;

    /**
     * Each shorter constructor delegates to the three-argument one, so init runs once per
     * instance.
     */
    public CheckedPropertyView(Context context) {
        this(context, null);
    }

    public CheckedPropertyView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public CheckedPropertyView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init();
    }

    private void init() {
        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(DialogIds.checkedPropertyLayout, this, true);
        // These lookups succeed only after the inflation above, which attaches the layout's views
        // directly under this view.
        this.myRadioButton = (RadioButton) findViewById(InputIds.radioButton);
        this.myTitle = (TextView) findViewById(InputIds.title);
        this.mySummary = (TextView) findViewById(InputIds.summary);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    public TextView getSummary() {
        return this.mySummary;
    }

    public TextView getTitle() {
        return this.myTitle;
    }

    public void setChecked(boolean isChecked) {
        this.myRadioButton.setChecked(isChecked);
    }

    /**
     * The radio button calls the listener whenever its checked state actually changes, including
     * changes made through setChecked.
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        this.myRadioButton.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    public void setSummary(CharSequence charSequence) {
        this.mySummary.setText(charSequence);
    }

    public void setTitle(CharSequence charSequence) {
        this.myTitle.setText(charSequence);
    }

    /**
     * Padding goes on the inner container view found by id, not on this view; the container keeps
     * its left and right padding.
     */
    public void setTopBottomPadding(int padding) {
        View container = findViewById(InputIds.container);
        container.setPadding(container.getPaddingLeft(), padding, container.getPaddingRight(), padding);
    }
}
