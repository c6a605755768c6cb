/*
 * Animates a view between a rest state and a focused state. Progress 0 means scale 1 and progress
 * 1 means maxScale; with fadeEnabled, alpha runs from minAlpha to 1. fadeTo starts a TimeAnimator
 * that moves progress from its current value to the target over durationMs with
 * accelerate-decelerate easing. Alpha is animated separately by a ViewPropertyAnimator.
 */
package tv.search;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeAnimator;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

public class ViewFader implements TimeAnimator.TimeListener {
    public boolean fadeEnabled = false;
    public float minAlpha = 0.8F;
    private ViewPropertyAnimator animator;
    private float progress = 0.0F;
    private final float scaleRange;
    private float startValue;
    private float valueDelta;
    private final TimeAnimator timer = new TimeAnimator();
    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();
    private final int durationMs;
    private final View view;

    public ViewFader(View view, float maxScale, int durationMs) {
        this.view = view;
        this.durationMs = durationMs;
        // maxScale 1.1 gives a scaleRange of 0.1, so progress 0.5 scales the view to 1.05.
        this.scaleRange = maxScale - 1.0F;
        this.timer.setTimeListener(this);
    }

    private void stopTimer() {
        this.timer.end();
    }

    public void fadeTo(boolean enabled, boolean immediate) {
        this.stopTimer();
        float endValue = enabled ? 1.0F : 0.0F;
        // With minAlpha 0.8, enabling targets alpha 1.0 and disabling targets 0.8.
        float endAlpha = this.minAlpha + (1.0F - this.minAlpha) * endValue;
        if (this.animator != null) {
            this.animator.cancel();
        }
        if (immediate) {
            this.applyProgress(endValue);
            if (this.fadeEnabled) {
                this.view.setAlpha(endAlpha);
            }
        } else if (this.progress != endValue) {
            this.startValue = this.progress;
            this.valueDelta = endValue - this.progress;
            this.timer.start();
            if (this.fadeEnabled) {
                this.animator = this.view.animate();
                this.animator.alpha(endAlpha);
                this.animator.setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ViewFader.this.animator = null;
                    }
                });
            }
        }
    }

    public void applyProgress(float progress) {
        this.progress = progress;
        float scale = 1.0F + this.scaleRange * progress;
        this.view.setScaleX(scale);
        this.view.setScaleY(scale);
        if (this.fadeEnabled) {
            this.view.setAlpha(this.minAlpha + progress * (1.0F - this.minAlpha));
        }
    }

    @Override
    public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
        float fraction;
        // From durationMs on, the timer ends and progress lands exactly on the target. With 200 ms
        // and 100 ms elapsed, the fraction is 0.5, and the easing keeps it at 0.5.
        if (totalTime >= this.durationMs) {
            fraction = 1.0F;
            this.timer.end();
        } else {
            fraction = (float) ((double) totalTime / (double) this.durationMs);
        }
        if (this.interpolator != null) {
            fraction = this.interpolator.getInterpolation(fraction);
        }
        this.applyProgress(this.startValue + fraction * this.valueDelta);
    }
}
