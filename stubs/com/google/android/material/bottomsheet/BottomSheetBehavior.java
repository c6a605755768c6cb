// Stand-in for BottomSheetBehavior of Material Components (not served here). A CoordinatorLayout
// behavior that places its sheet at the parent's bottom: expanded shows the whole sheet, collapsed
// shows its peek height (app:behavior_peekHeight when the app declares it, else 64dp), hidden moves
// it out of sight. State changes move the sheet at once and are reported to the callbacks.
// Dragging by touch is not done.
package com.google.android.material.bottomsheet;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BottomSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;
    public static final int STATE_HIDDEN = 5;
    public static final int STATE_HALF_EXPANDED = 6;

    private static final int DEFAULT_PEEK_HEIGHT_DP = 64;

    private final List<BottomSheetCallback> callbacks = new ArrayList<>();
    private int state = STATE_COLLAPSED;
    private int peekHeight = -1;
    private WeakReference<V> viewRef;
    private int parentHeight;

    public BottomSheetBehavior() {
    }

    public BottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        int peekAttr = context.getResources().getIdentifier("behavior_peekHeight", "attr", context.getPackageName());
        if (attrs != null && peekAttr != 0) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] {peekAttr});
            try {
                peekHeight = a.getDimensionPixelSize(0, -1);
            } finally {
                a.recycle();
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> BottomSheetBehavior<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.Behavior<?> behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
        if (!(behavior instanceof BottomSheetBehavior)) {
            throw new IllegalArgumentException("The view is not associated with BottomSheetBehavior");
        }
        return (BottomSheetBehavior<V>) behavior;
    }

    public void addBottomSheetCallback(BottomSheetCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public int getState() {
        return state;
    }

    public void setState(int newState) {
        if (newState == state) {
            return;
        }
        if (newState != STATE_EXPANDED && newState != STATE_COLLAPSED && newState != STATE_HIDDEN && newState != STATE_HALF_EXPANDED) {
            throw new IllegalArgumentException("STATE_" + (newState == STATE_DRAGGING ? "DRAGGING" : "SETTLING") + " should not be set externally.");
        }
        // Hidden is taken here whatever the sheet allows, whereas the library ignores STATE_HIDDEN
        // on a sheet that is not hideable, which is its default.
        state = newState;
        V child = viewRef != null ? viewRef.get() : null;
        if (child != null && parentHeight > 0) {
            moveTo(child);
            for (BottomSheetCallback callback : new ArrayList<>(callbacks)) {
                callback.onSlide(child, slideOffset(child));
            }
        }
        if (child != null) {
            for (BottomSheetCallback callback : new ArrayList<>(callbacks)) {
                callback.onStateChanged(child, newState);
            }
        }
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        parent.onLayoutChild(child, layoutDirection);
        parentHeight = parent.getHeight();
        viewRef = new WeakReference<>(child);
        moveTo(child);
        return true;
    }

    private void moveTo(V child) {
        ViewCompat.offsetTopAndBottom(child, targetTop(child) - child.getTop());
    }

    private int targetTop(V child) {
        int expandedTop = Math.max(0, parentHeight - child.getHeight());
        switch (state) {
            case STATE_EXPANDED:
                return expandedTop;
            case STATE_HALF_EXPANDED:
                return Math.max(expandedTop, parentHeight / 2);
            case STATE_HIDDEN:
                return parentHeight;
            default:
                return Math.max(expandedTop, parentHeight - peekHeight(child));
        }
    }

    private int peekHeight(V child) {
        if (peekHeight >= 0) {
            return peekHeight;
        }
        return Math.round(DEFAULT_PEEK_HEIGHT_DP * child.getResources().getDisplayMetrics().density);
    }

    /** 1 when expanded, 0 when collapsed, -1 when hidden. */
    private float slideOffset(V child) {
        int top = targetTop(child);
        int collapsedTop = Math.max(0, parentHeight - peekHeight(child));
        int expandedTop = Math.max(0, parentHeight - child.getHeight());
        if (top <= collapsedTop) {
            int range = collapsedTop - expandedTop;
            return range == 0 ? 1f : (float) (collapsedTop - top) / range;
        }
        int range = parentHeight - collapsedTop;
        return range == 0 ? -1f : (float) (collapsedTop - top) / range;
    }

    /** Told when the sheet moves and when its state changes. */
    public abstract static class BottomSheetCallback {
        public abstract void onStateChanged(View bottomSheet, int newState);

        public abstract void onSlide(View bottomSheet, float slideOffset);
    }
}
