// Stand-in for Snackbar of Material Components (not served here). A real view (message and an
// optional action) is added at the bottom of the nearest CoordinatorLayout or of the window's
// content frame; it hides itself after its duration, on its action, or when dismissed, and tells
// its callbacks. Only one snackbar shows at a time, as in the library.
package com.google.android.material.snackbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.util.ArrayList;
import java.util.List;

public final class Snackbar {
    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private static final long SHORT_DURATION_MS = 1500;
    private static final long LONG_DURATION_MS = 2750;

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static Snackbar current;

    private final ViewGroup targetParent;
    private final LinearLayout view;
    private final TextView messageView;
    private final TextView actionView;
    private final int duration;
    private final List<Callback> callbacks = new ArrayList<>();
    private final Runnable timeout = () -> dismissWithEvent(Callback.DISMISS_EVENT_TIMEOUT);
    private boolean shown;
    private boolean dismissed;

    private Snackbar(ViewGroup parent, CharSequence text, int duration) {
        this.targetParent = parent;
        this.duration = duration;
        Context context = parent.getContext();
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        int pad = dp(context, 8);
        view.setPadding(dp(context, 16), pad, pad, pad);
        view.setMinimumHeight(dp(context, 48));
        GradientDrawable background = new GradientDrawable();
        // These colors are fixed, whereas the library takes them from the theme.
        background.setColor(0xFF323232);
        background.setCornerRadius(dp(context, 4));
        view.setBackground(background);
        view.setElevation(dp(context, 6));

        messageView = new TextView(context);
        messageView.setTextColor(Color.WHITE);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        messageView.setMaxLines(2);
        messageView.setEllipsize(TextUtils.TruncateAt.END);
        messageView.setText(text);
        view.addView(messageView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        actionView = new TextView(context);
        actionView.setTextColor(0xFFBB86FC);
        actionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        actionView.setAllCaps(true);
        actionView.setPadding(pad, pad, pad, pad);
        actionView.setVisibility(View.GONE);
        view.addView(actionView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public static Snackbar make(View view, CharSequence text, int duration) {
        ViewGroup parent = findSuitableParent(view);
        if (parent == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
        }
        return new Snackbar(parent, text, duration);
    }

    /** The nearest CoordinatorLayout, else the window's content frame, else the outermost frame. */
    private static ViewGroup findSuitableParent(View view) {
        ViewGroup fallback = null;
        View v = view;
        while (v != null) {
            if (v instanceof CoordinatorLayout) {
                return (ViewGroup) v;
            }
            if (v instanceof FrameLayout) {
                if (v.getId() == android.R.id.content) {
                    return (ViewGroup) v;
                }
                fallback = (ViewGroup) v;
            }
            ViewParent parent = v.getParent();
            v = parent instanceof View ? (View) parent : null;
        }
        return fallback;
    }

    public Snackbar setAction(CharSequence text, final View.OnClickListener listener) {
        if (TextUtils.isEmpty(text) || listener == null) {
            actionView.setVisibility(View.GONE);
            actionView.setOnClickListener(null);
        } else {
            actionView.setVisibility(View.VISIBLE);
            actionView.setText(text);
            actionView.setOnClickListener(v -> {
                listener.onClick(v);
                dismissWithEvent(Callback.DISMISS_EVENT_ACTION);
            });
        }
        return this;
    }

    public Snackbar addCallback(Callback callback) {
        if (callback != null) {
            callbacks.add(callback);
        }
        return this;
    }

    public boolean isShown() {
        return shown && !dismissed;
    }

    public void show() {
        HANDLER.post(this::showNow);
    }

    public void dismiss() {
        HANDLER.post(() -> dismissWithEvent(Callback.DISMISS_EVENT_MANUAL));
    }

    private void showNow() {
        if (shown || dismissed) {
            return;
        }
        if (current != null && current != this) {
            current.dismissWithEvent(Callback.DISMISS_EVENT_CONSECUTIVE);
        }
        current = this;
        shown = true;
        int margin = dp(targetParent.getContext(), 8);
        ViewGroup.MarginLayoutParams lp;
        if (targetParent instanceof CoordinatorLayout) {
            CoordinatorLayout.LayoutParams clp = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            clp.gravity = Gravity.BOTTOM;
            lp = clp;
        } else {
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        }
        lp.setMargins(margin, margin, margin, margin);
        targetParent.addView(view, lp);
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onShown(this);
        }
        if (duration != LENGTH_INDEFINITE) {
            long ms = duration == LENGTH_SHORT ? SHORT_DURATION_MS : duration == LENGTH_LONG ? LONG_DURATION_MS : duration;
            HANDLER.postDelayed(timeout, ms);
        }
    }

    private void dismissWithEvent(int event) {
        if (dismissed) {
            return;
        }
        dismissed = true;
        HANDLER.removeCallbacks(timeout);
        if (current == this) {
            current = null;
        }
        if (!shown) {
            return;
        }
        targetParent.removeView(view);
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onDismissed(this, event);
        }
    }

    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** Told when a snackbar appears and when it goes away, with the reason. */
    public static class Callback {
        /**
         * This event is never sent here, since the view cannot be swiped away, whereas the library
         * sends it when a swipe in a CoordinatorLayout dismisses the snackbar.
         */
        public static final int DISMISS_EVENT_SWIPE = 0;
        public static final int DISMISS_EVENT_ACTION = 1;
        public static final int DISMISS_EVENT_TIMEOUT = 2;
        public static final int DISMISS_EVENT_MANUAL = 3;
        public static final int DISMISS_EVENT_CONSECUTIVE = 4;

        public void onShown(Snackbar snackbar) {
        }

        public void onDismissed(Snackbar snackbar, int event) {
        }
    }
}
