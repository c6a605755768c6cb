// Stand-in for MaterialShowcaseView of the MaterialShowcaseView library (not served here): a
// full-window overlay in the mask colour with a title, dismissed by a touch; only the called members.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {
    private View target;
    private IShowcaseListener listener;
    private boolean dismissOnTouch;
    private boolean dismissOnTargetTouch;
    private boolean targetTouchable;
    private int shapePadding;
    private final TextView titleView;

    public MaterialShowcaseView(Activity activity) {
        super(activity);
        titleView = new TextView(activity);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(20f);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The whole window is covered in the mask colour, with no cut-out around the target,
        // unlike the library, which clears a shape around the target so that it shows through the
        // mask; here shapePadding only widens the area that a touch must hit in onTouchEvent.
        setBackgroundColor(0xCC000000);
    }

    /** Adds the overlay to the activity's window. */
    public void show(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (listener != null) listener.onShowcaseDisplayed(this);
    }

    public void hide() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) parent.removeView(this);
        if (listener != null) listener.onShowcaseDismissed(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            boolean onTarget = false;
            if (target != null) {
                int[] loc = new int[2];
                target.getLocationOnScreen(loc);
                float x = event.getRawX(), y = event.getRawY();
                onTarget = x >= loc[0] - shapePadding && x <= loc[0] + target.getWidth() + shapePadding
                        && y >= loc[1] - shapePadding && y <= loc[1] + target.getHeight() + shapePadding;
            }
            if (dismissOnTouch || (onTarget && dismissOnTargetTouch)) {
                hide();
                if (onTarget && targetTouchable && target != null) target.performClick();
            }
        }
        return true;
    }

    public static class Builder {
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setTitleText(CharSequence text) {
            view.titleView.setText(text);
            return this;
        }

        public Builder setMaskColour(int colour) {
            view.setBackgroundColor(colour);
            return this;
        }

        public Builder setTargetTouchable(boolean touchable) {
            view.targetTouchable = touchable;
            return this;
        }

        public Builder setDismissOnTouch(boolean dismiss) {
            view.dismissOnTouch = dismiss;
            return this;
        }

        public Builder setDismissOnTargetTouch(boolean dismiss) {
            view.dismissOnTargetTouch = dismiss;
            return this;
        }

        public Builder setShapePadding(int padding) {
            view.shapePadding = padding;
            return this;
        }

        public Builder setListener(IShowcaseListener listener) {
            view.listener = listener;
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }
    }
}
