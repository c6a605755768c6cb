// Stand-in for Slider of Material Components (not served here): a horizontal track with a thumb
// for a value between valueFrom and valueTo (android:valueFrom, android:valueTo, android:value and
// android:stepSize are read from layouts). Touch moves the thumb; every change of the value is
// reported to the change listeners, with fromUser telling whether the touch made it. While the
// thumb is dragged a label with the value floats above it, unless the label is LABEL_GONE.
package com.google.android.material.slider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class Slider extends View {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final List<OnChangeListener> changeListeners = new ArrayList<>();
    private final Paint inactiveTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint activeTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    private float valueFrom = 0f;
    private float valueTo = 1f;
    private float value = 0f;
    private float stepSize = 0f;
    private int labelBehavior = LabelFormatter.LABEL_FLOATING;
    private boolean dragging;

    public Slider(Context context) {
        this(context, null);
    }

    public Slider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Slider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        if (attrs != null) {
            // Only values written in the layout itself are read here, whereas the library also
            // takes them from styles and themes.
            valueFrom = attrs.getAttributeFloatValue(ANDROID_NS, "valueFrom", valueFrom);
            valueTo = attrs.getAttributeFloatValue(ANDROID_NS, "valueTo", valueTo);
            value = attrs.getAttributeFloatValue(ANDROID_NS, "value", valueFrom);
            stepSize = attrs.getAttributeFloatValue(ANDROID_NS, "stepSize", stepSize);
        }
        // These colors are fixed, whereas the library takes them from the theme.
        inactiveTrackPaint.setColor(0x3D6200EE);
        inactiveTrackPaint.setStrokeWidth(4 * density);
        inactiveTrackPaint.setStrokeCap(Paint.Cap.ROUND);
        activeTrackPaint.setColor(0xFF6200EE);
        activeTrackPaint.setStrokeWidth(4 * density);
        activeTrackPaint.setStrokeCap(Paint.Cap.ROUND);
        thumbPaint.setColor(0xFF6200EE);
        labelPaint.setColor(0xFF6200EE);
        labelTextPaint.setColor(0xFFFFFFFF);
        labelTextPaint.setTextSize(12 * density);
        labelTextPaint.setTextAlign(Paint.Align.CENTER);
        // The slider can take focus, but keys do not move the thumb here, whereas the library
        // moves it with the arrow keys.
        setFocusable(true);
        setClickable(true);
    }

    public interface OnChangeListener {
        void onValueChange(Slider slider, float value, boolean fromUser);
    }

    public void addOnChangeListener(OnChangeListener listener) {
        changeListeners.add(listener);
    }

    public float getValue() {
        return value;
    }

    /**
     * Any value is accepted here, whereas the library throws an IllegalStateException for a value
     * outside valueFrom..valueTo or off the step grid.
     */
    public void setValue(float value) {
        setValueInternal(value, false);
    }

    public float getValueFrom() {
        return valueFrom;
    }

    public void setValueFrom(float valueFrom) {
        this.valueFrom = valueFrom;
        invalidate();
    }

    public float getValueTo() {
        return valueTo;
    }

    public void setValueTo(float valueTo) {
        this.valueTo = valueTo;
        invalidate();
    }

    public int getLabelBehavior() {
        return labelBehavior;
    }

    public void setLabelBehavior(int labelBehavior) {
        this.labelBehavior = labelBehavior;
        invalidate();
    }

    private void setValueInternal(float newValue, boolean fromUser) {
        if (newValue == value) {
            return;
        }
        value = newValue;
        for (OnChangeListener listener : new ArrayList<>(changeListeners)) {
            listener.onValueChange(this, value, fromUser);
        }
        invalidate();
    }

    private float thumbRadius() {
        return 10 * density;
    }

    private float trackStart() {
        return getPaddingLeft() + thumbRadius() * 1.6f;
    }

    private float trackEnd() {
        return getWidth() - getPaddingRight() - thumbRadius() * 1.6f;
    }

    private float fraction() {
        float range = valueTo - valueFrom;
        if (range <= 0) {
            return 0f;
        }
        return Math.max(0f, Math.min(1f, (value - valueFrom) / range));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minHeight = Math.round(48 * density) + getPaddingTop() + getPaddingBottom();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = resolveSize(minHeight, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float start = trackStart();
        float end = trackEnd();
        float thumbX = start + (end - start) * fraction();
        canvas.drawLine(start, cy, end, cy, inactiveTrackPaint);
        canvas.drawLine(start, cy, thumbX, cy, activeTrackPaint);
        canvas.drawCircle(thumbX, cy, thumbRadius(), thumbPaint);
        boolean labelShown = labelBehavior == LabelFormatter.LABEL_VISIBLE
                || (dragging && labelBehavior != LabelFormatter.LABEL_GONE);
        if (labelShown) {
            String text = formatValue(value);
            float r = 14 * density;
            float labelY = cy - thumbRadius() - r - 4 * density;
            canvas.drawCircle(thumbX, labelY, r, labelPaint);
            canvas.drawText(text, thumbX, labelY - (labelTextPaint.ascent() + labelTextPaint.descent()) / 2f, labelTextPaint);
        }
    }

    private static String formatValue(float v) {
        if (v == (int) v) {
            return Integer.toString((int) v);
        }
        return String.format(java.util.Locale.US, "%.2f", v);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                dragging = true;
                setPressed(true);
                setValueInternal(valueAt(event.getX()), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                setValueInternal(valueAt(event.getX()), true);
                return true;
            case MotionEvent.ACTION_UP:
                setValueInternal(valueAt(event.getX()), true);
                dragging = false;
                setPressed(false);
                performClick();
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                setPressed(false);
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private float valueAt(float x) {
        float start = trackStart();
        float end = trackEnd();
        float f = end > start ? Math.max(0f, Math.min(1f, (x - start) / (end - start))) : 0f;
        float v = valueFrom + f * (valueTo - valueFrom);
        if (stepSize > 0) {
            v = valueFrom + Math.round((v - valueFrom) / stepSize) * stepSize;
            v = Math.min(valueTo, v);
        }
        return v;
    }
}
