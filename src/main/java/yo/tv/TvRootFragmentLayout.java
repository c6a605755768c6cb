/*
 * A FrameLayout that lets outside listeners take over focus handling. A focus search asks the
 * search listener first and falls back to normal lookup when it returns null. When a child-focus
 * listener is set, it alone decides focus entering the layout, and it hears of each child focus
 * change after the default bookkeeping.
 */
package yo.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class TvRootFragmentLayout extends FrameLayout {
    public TvRootFragmentLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public TvRootFragmentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private OnFocusSearchListener focusSearchListener;
    private OnChildFocusListener childFocusListener;

    @Override
    public View focusSearch(View focused, int direction) {
        if (this.focusSearchListener != null) {
            View result = this.focusSearchListener.onFocusSearch(focused, direction);
            if (result != null) {
                return result;
            }
        }
        return super.focusSearch(focused, direction);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        if (this.childFocusListener != null) {
            // The listener's answer replaces the default search for a descendant to focus;
            // returning false means no descendant took focus.
            return this.childFocusListener.handleFocusInDescendants(direction, previouslyFocusedRect);
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // Super runs first so the framework records the newly focused child before the listener is
        // told.
        super.requestChildFocus(child, focused);
        if (this.childFocusListener != null) {
            this.childFocusListener.onChildFocusChanged(child, focused);
        }
    }

    public void setOnChildFocusListener(OnChildFocusListener l) {
        this.childFocusListener = l;
    }

    public void setOnFocusSearchListener(OnFocusSearchListener l) {
        this.focusSearchListener = l;
    }

    public interface OnChildFocusListener {
        boolean handleFocusInDescendants(int direction, Rect previouslyFocusedRect);
        void onChildFocusChanged(View child, View focused);
    }

    public interface OnFocusSearchListener {
        View onFocusSearch(View focused, int direction);
    }
}
