/*
 * An image button in the location menu whose opacity follows two states: hidden, and D-pad focus.
 * Focus changes and setHidden both go through updateAlpha, which also drives a ViewFader for the
 * focused look. A left move from any button except the delete button jumps out of the menu to the
 * navigation fragment's focus view.
 */
package yo.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import tv.search.ViewFader;

import yo.app.R;

public class LocationMenuButton extends ImageButton {
    private boolean hidden = false;
    private final ViewFader focusAnimator = new ViewFader(this, 1.2f, 120);

    public LocationMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.focusAnimator.fadeTo(false, true);
        this.updateAlpha();
    }

    /**
     * Hidden takes priority over focus, so a hidden button fades to 0 even while focused.
     * Otherwise an unfocused button gets 0.3 and a focused one gets 1.0.
     */
    private void updateAlpha() {
        if (this.hidden) {
            this.animate().alpha(0);
        }
        else if (!this.isFocused()) {
            this.animate().alpha(0.3f);
            this.focusAnimator.fadeTo(false, false);
        }
        else {
            this.animate().alpha(1.0f);
            this.focusAnimator.fadeTo(true, false);
        }
    }

    private LocationMenuView getMenuView() {
        // Assumes the parent is a LocationMenuView; any other parent fails here with a
        // ClassCastException.
        return (LocationMenuView) this.getParent();
    }

    @Override
    public View focusSearch(int direction) {
        if (direction == View.FOCUS_LEFT && this.getId() != R.id.delete_button) {
            return this.getMenuView().getNavigationFragment().getFocusView();
        }
        else {
            return super.focusSearch(direction);
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Called after super so that isFocused already reports the new state.
        this.updateAlpha();
    }

    public void setHidden(boolean hidden) {
        if (this.hidden == hidden) {
            return;
        }
        this.hidden = hidden;
        this.updateAlpha();
    }
}
