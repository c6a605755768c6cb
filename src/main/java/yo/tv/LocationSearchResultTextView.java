/*
 * A search-result label that runs a ViewFader when its selected state changes. The fader's minimum
 * alpha is set to 0.2.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import tv.search.ViewFader;

public class LocationSearchResultTextView extends TextView {
    private final ViewFader focusAnimator = new ViewFader(this, 1.2f, 120);
    private boolean selected;

    public LocationSearchResultTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.focusAnimator.fadeEnabled = true;
        this.focusAnimator.minAlpha = 0.2f;
        this.focusAnimator.fadeTo(false, true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // The pivot is at the left edge and vertically centered, recomputed only when bounds
            // change; a 50 px tall row gets pivot Y 25.
            this.setPivotX(0.0f);
            this.setPivotY(this.getMeasuredHeight() / 2);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // An unchanged value returns early so the fade is not restarted; super is not called.
        if (this.selected == selected) {
            return;
        }

        this.selected = selected;
        this.focusAnimator.fadeTo(selected, false);
    }
}
