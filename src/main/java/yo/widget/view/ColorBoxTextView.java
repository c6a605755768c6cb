/*
 * Draws a square colour swatch at the end of a text row as a compound drawable. A single
 * GradientDrawable is built once and recoloured on every change. Its colour is also kept in a
 * field, so callers can read it back.
 */
package yo.widget.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text row of the widget configuration screen with a box of the chosen colour at its end
 * (background or text colour of the widget).
 */
public class ColorBoxTextView extends AppCompatTextView {
    private final GradientDrawable box = new GradientDrawable();
    private int boxColor;

    public ColorBoxTextView(Context context) {
        this(context, null);
    }

    public ColorBoxTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public ColorBoxTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Converts 24 dp and 1 dp to whole pixels for the screen's density. At density 2.0 that
        // gives a 48 px square with a 2 px grey border.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        int stroke = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        box.setShape(GradientDrawable.RECTANGLE);
        box.setSize(size, size);
        box.setStroke(stroke, 0xff808080);
        // setCompoundDrawablesRelative uses the drawable's own bounds, so they must be set here or
        // the box would have no size.
        box.setBounds(0, 0, size, size);
        setCompoundDrawablePadding(size / 2);
        // Starts opaque black, so getBoxColor has a defined value before any caller picks a
        // colour.
        setBoxColor(0xff000000);
    }

    public void setBoxColor(int color) {
        boxColor = color;
        box.setColor(color);
        // The box goes in the end slot: the right side in left-to-right layouts and the left side
        // in right-to-left layouts.
        setCompoundDrawablesRelative(null, null, box, null);
        invalidate();
    }

    public int getBoxColor() {
        return boxColor;
    }
}
