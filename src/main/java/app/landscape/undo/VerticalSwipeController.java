/*
 * Turns a downward pull on the landscape into a fading, rotating BackgroundImagePanel and, past 60
 * dp, a location UI refresh. The touch controller's vertical swipe events drive it: progress sets
 * the drag offset and applies alpha and rotation from the pull in dp, and the end resets the drag
 * offset and may schedule the refresh. updatePosition either tweens the panel back to its rest
 * offset from setOffsets or sets its position directly. During a tween, a listener on the thread
 * controller's dispatcher recomputes progress from the panel's y. updatePosition and
 * applySwipeProgress use backgroundPanel, which exists only after getBackgroundView.
 */
package app.landscape.undo;

import android.util.DisplayMetrics;

import animation.Animator2;
import animation.AnimatorListenerAdapter2;
import animation.MultiValueAnimator;
import app.common.AnalyticsEvents;
import core.AppContext;
import app.log.Log;
import app.config2.Analytics;
import kotlin.Unit;
import app.math.MathUtils;
import app.tween.DisplayTweens;

import java.util.HashMap;
import java.util.Map;

import rs.lib.gl.ui.UiControl;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.Matrix2;
import rs.lib.mp.pixi.PixiEvent;

import yo.lib.gl.stage.LandscapeHostTouchController;

public class VerticalSwipeController {
    /**
     * NaN never equals anything, so the first updatePosition always applies.
     */
    private float lastY = Float.NaN;
    private float lastX = Float.NaN;
    /**
     * Offsets stay NaN until setOffsets; dragOffsetY stays NaN until the first drag event or swipe
     * end.
     */
    private float offsetX = Float.NaN;
    private float offsetY = Float.NaN;
    private float dragOffsetY = Float.NaN;
    private HudStage host;
    private BackgroundImagePanel backgroundPanel;
    private MultiValueAnimator slideAnimation;
    /**
     * The value in dp (density independent pixels) that the user swiped down.
     */
    private float dragDistanceDp = Float.NaN;

    /**
     * Once the slide tween ends, per-frame progress updates stop.
     */
    private Animator2.AnimatorListener animationEndListener = new AnimatorListenerAdapter2() {
        @Override
        public void onAnimationEnd(Animator2 animation) {
            host.getApp().getThreadController()
                    .getEventDispatcher().remove(panelPositionListener);
        }
    };

    private EventListener panelPositionListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // Does nothing while the panel's y is still NaN.
            if (Float.isNaN(backgroundPanel.getY())) {
                return;
            }
            // Convert pull distance from pixels to dp then to progress.
            float dpPull = Math.max(0f, (backgroundPanel.getY() - offsetY));
            dpPull /= host.getApp().getContext().getResources().getDisplayMetrics().density;
            applySwipeProgress(dpPull);
        }
    };

    /**
     * Listens to when a vertical swipe ends. If the swipe went further than 60 dp
     * a weather update is requested.
     */
    private EventListener verticalSwipeEndListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            Log.log("onVerticalSwipeEnd()");
            // With the drag offset cleared, the panel's target becomes the rest offset.
            dragOffsetY = 0;
            updatePosition();
            // Uses the distance from the last progress event; with no progress event it is NaN,
            // and the test fails.
            if (dragDistanceDp > 60) {
                scheduleWeatherPull();
            }
        }
    };

    private EventListener dragProgressListener = new EventListener<Event>(){
        @Override
        public void onEvent(Event event) {
            PixiEvent pe = (PixiEvent)event;
            Matrix2 m = getTouchController().getDragTouchPoint();
            // Clamped at 0, so a drag above the touch point counts as no pull.
            float finalDy = Math.max(0.0F, pe.getLocalY() - m.y);
            // Calculate progress in dp so their values are device independent.
            DisplayMetrics displayMetrics = host.getApp().getContext()
                    .getResources().getDisplayMetrics();
            // For example, 120 px at density 2 is 60 dp, which is not over 60, so that pull alone
            // triggers no refresh.
            dragDistanceDp = finalDy / displayMetrics.density;
            applySwipeProgress(dragDistanceDp);
            dragOffsetY = finalDy;
            updatePosition();
        }
    };

    private EventListener verticalSwipeStartListener = (EventListener<Event>) (event -> onSwipeStart(event));

    public VerticalSwipeController(HudStage host) {
        this.host = host;
        LandscapeHostTouchController glTouchController = getTouchController();
        glTouchController.onVerticalSwipeStart.add(verticalSwipeStartListener);
        glTouchController.onVerticalSwipeProgress.add(dragProgressListener);
        glTouchController.onVerticalSwipeEnd.add(verticalSwipeEndListener);
    }

    private void scheduleWeatherPull() {
        // The refresh runs in a task posted to the thread controller rather than inside the touch
        // event.
        AppContext
            .getInstance()
            .getThreadController()
            .post(() -> pullUpdateWeather());
    }

    private LandscapeHostTouchController getTouchController() {
        return host.getApp().getGlHost().screen.getLandscapeHostTouchController();
    }

    private Unit pullUpdateWeather() {
        // Skipped when the app is disposing by the time the task runs.
        if (host.getApp().isDisposing()) {
            return null;
        }
        // Track
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("name", "pull_update_weather");
        Analytics.track(AnalyticsEvents.CUSTOM, parameters);

        // Notify host
        host.getApp().refreshLocationUi();
        return null;
    }

    private static void onSwipeStart(Event event) {
        Log.log("onVerticalSwipeStart()");
    }

    /**
     * Moves the background panel to the current offset, animating the move
     * when no vertical drag is in progress.
     */
    private void updatePosition() {
        float x = offsetX;
        float y = offsetY + dragOffsetY;
        // Skips work when the target position has not changed.
        if (lastX == x && lastY == y) {
            return;
        }
        lastX = x;
        lastY = y;
        // Tweens only when no vertical drag is active and the panel is not transparent; otherwise
        // the panel jumps straight to the target.
        if (!getTouchController().isVerticalDragged() && backgroundPanel.getAlpha() != 0) {
             // One 400 ms y tween is created on first use and reused for later moves.
             if (slideAnimation == null) {
                 MultiValueAnimator animation = DisplayTweens.yTween(backgroundPanel);
                 animation.setDuration(400);
                 slideAnimation = animation;
                 animation.addListener(animationEndListener);
             }
             slideAnimation.setFloatValues(y);
             // A running tween is ended before it restarts toward the new target.
             if (slideAnimation.isRunning()) {
                 slideAnimation.end();
             }
             slideAnimation.start();
             this.host.getApp().getThreadController().getEventDispatcher().add(panelPositionListener);
             return;
        }
        backgroundPanel.setX(lastX);
        backgroundPanel.setY(lastY);
    }

    /**
     * Disposes of the interaction.
     */
    public void dispose() {
        LandscapeHostTouchController gestureListener = getTouchController();
        gestureListener.onVerticalSwipeStart.remove(verticalSwipeStartListener);
        gestureListener.onVerticalSwipeProgress.remove(dragProgressListener);
        gestureListener.onVerticalSwipeEnd.remove(verticalSwipeEndListener);
        // Tear-down of the tween and its position listener applies only if a tween was ever
        // created.
        if (slideAnimation != null) {
            slideAnimation.removeAllListeners();
            slideAnimation.end();
            slideAnimation = null;
            EventDispatcher eventDispatcher = host.getApp().getThreadController().getEventDispatcher();
            if (eventDispatcher.contains(panelPositionListener)) {
                eventDispatcher.remove(panelPositionListener);
            }
        }
    }

    protected void applySwipeProgress(float dpFraction) {
        // Animate transparency.
        // Scale values from a starting offset to 100% of the maximum pull distance.
        float f = MathUtils.interpolate(dpFraction, 5, 60, 0, 1);
        backgroundPanel.setAlpha(f);
        // Animate transparency of the foreground image.
        f = MathUtils.interpolate(dpFraction, 5, 60, 0, 0.7F);
        // Beyond 60 dp the foreground jumps to full alpha instead of its 0.7 cap, then the UI
        // "alpha" property scales it.
        if (dpFraction > 60) {
            f = 1.0F;
        }
        f *= backgroundPanel.getStage().getUiManager().getFloatProperty("alpha");
        backgroundPanel.foregroundImage.setAlpha(f);
        // Set rotation based on displacement.
        backgroundPanel.setRotation((float)(dpFraction * Math.PI / 60));
    }

    public UiControl getBackgroundView() {
        // Created and initialized on first request, then reused.
        if (backgroundPanel == null) {
            backgroundPanel = new BackgroundImagePanel();
            backgroundPanel.init();
        }
        return backgroundPanel;
    }

    /**
     * Sets the amount of offset to give the initial background image.
     */
    public void setOffsets(float x, float y) {
        // Only changed offsets move the panel; the first call always applies, since NaN never
        // equals a value.
        if (this.offsetX == x && this.offsetY == y) {
            return;
        }
        offsetX = x;
        offsetY = y;
        updatePosition();
    }
}
