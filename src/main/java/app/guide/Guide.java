/*
 * Base class for on-screen guides run by a GuideController. start2 marks the guide active,
 * subscribes to activity resume and pause, GL touch, game changes and native window open and
 * close, records the current pause state and calls onStart. Game and window events recompute that
 * state and call onPaused or onResumed only when it changes. Resume and pause events call those
 * hooks directly. dismiss removes the same listeners, tells the host and finishEvent, and destroys
 * the guide; complete and destroy both lead into dismiss.
 */
package app.guide;

import app.backstack.MainFragment;
import app.config2.ErrorReporter;
import app.game.GameController;
import app.main.AppBase;

import rs.lib.mp.event.Signal;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.activity.MainActivity;

public class Guide {
    protected boolean active;
    protected boolean completed;
    protected boolean destroyed;
    /**
     * Activity resume calls onPaused and activity pause calls onResumed, and neither updates the
     * paused flag.
     */
    private EventListener<Event> resumeListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            Guide.this.onShowEvent(event);
        }
    };
    private EventListener<Event> pauseListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            Guide.this.onHideEvent(event);
        }
    };
    private EventListener<Event> gameListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            Guide.this.onWeatherEvent(event);
        }
    };
    private EventListener<Event> nativeWindowClosedListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            Guide.this.onSizeEvent(event);
        }
    };
    private EventListener<Event> nativeWindowOpenListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            Guide.this.onModeEvent(event);
        }
    };
    private EventListener<Event> touchListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            Guide.this.onTouchEvent(event);
        }
    };
    public Signal<Guide> finishEvent = new Signal<>();
    protected final GuideController host;
    /** The same controller as host, under the name some guides use. */
    protected final GuideController guideController;
    protected boolean paused = false;

    public Guide(GuideController host) {
        this.host = host;
        this.guideController = host;
    }

    private void onModeEvent(Event e) {
        refreshVisibility();
    }

    private void onTouchEvent(Event e) {
        onTouch();
    }

    /**
     * Calls onPaused/onResumed only on a change of shouldPause(), so repeated events with the same
     * state do nothing.
     */
    private void refreshVisibility() {
        boolean pause = shouldPause();
        if (this.paused != pause) {
            this.paused = pause;
            if (pause) {
                onPaused();
            } else {
                onResumed();
            }
        }
    }

    private boolean shouldPause() {
        GameController gameController = getModel().getPromoController();
        // Pauses while an overlay is shown, a game is present or a native window is open; the
        // promo controller must be non-null here.
        return getMainActivity().isOverlayShown() || gameController.hasGame() || getModel().hasNativeWindowOpen();
    }

    private void onShowEvent(Event e) {
        onPaused();
    }

    private void onHideEvent(Event e) {
        onResumed();
    }

    private void onWeatherEvent(Event e) {
        refreshVisibility();
    }

    private void onSizeEvent(Event e) {
        refreshVisibility();
    }

    /**
     * Sets paused from the current state without calling onPaused/onResumed, so later events only
     * react to changes.
     */
    public final void start2() {
        GameController gameController = getModel().getPromoController();
        this.active = true;
        getMainActivity().resumeEvents.add(this.resumeListener);
        getMainActivity().pauseEvents.add(this.pauseListener);
        // Touches on the GL surface reach subclasses through onTouch.
        getHost().getRootController().getGlHost().surfaceView.onGlTouch.add(this.touchListener);
        gameController.onGameChanged.add(this.gameListener);
        // A native window opening or closing changes the modal state that shouldPause reads.
        getModel().onNativeWindowClosedSignal.add(this.nativeWindowClosedListener);
        getModel().onNativeWindowOpenSignal.add(this.nativeWindowOpenListener);
        this.paused = shouldPause();
        onStart();
    }

    protected void onStart() {
    }

    protected void onTouch() {
    }

    /**
     * completed is set even when dismiss then skips because the guide is no longer active.
     */
    public void complete() {
        this.completed = true;
        dismiss();
    }

    public void dismiss() {
        // A second dismiss is reported and ignored, so listeners are removed and the host told
        // only once.
        if (!this.active) {
            ErrorReporter.putValue("this", toString());
            ErrorReporter.report(new IllegalStateException("Guide was finished, skipped"));
            return;
        }
        AppBase model = getModel();
        if (model == null) {
            ErrorReporter.report(new IllegalStateException("app is null, skipped"));
            return;
        }
        GameController gc = model.getPromoController();
        // active is cleared before the callbacks, so the destroy call at the end does not run
        // complete again.
        this.active = false;
        getMainActivity().resumeEvents.remove(this.resumeListener);
        getMainActivity().pauseEvents.remove(this.pauseListener);
        getHost().getRootController().getGlHost().surfaceView.onGlTouch.removeListener(this.touchListener);
        gc.onGameChanged.remove(this.gameListener);
        getModel().onNativeWindowClosedSignal.remove(this.nativeWindowClosedListener);
        getModel().onNativeWindowOpenSignal.remove(this.nativeWindowOpenListener);
        onDismiss();
        // The host is told first, then finishEvent listeners, and destroy runs after both.
        this.host.onGuideFinished(this);
        this.finishEvent.dispatch(this);
        destroy();
    }

    protected void onDismiss() {
    }

    protected void onPaused() {
    }

    protected void onResumed() {
    }

    protected AppBase getModel() {
        return getHost().getRootController();
    }

    protected GuideController getMyHost() {
        return this.host;
    }

    protected android.content.Context getContext() {
        return getHost().getContext();
    }

    protected MainActivity getMainActivity() {
        return getHost().getMainActivity();
    }

    protected MainFragment getHost() {
        return this.host.getHost();
    }

    public boolean isCompleted() {
        return this.completed;
    }

    protected boolean isHostReady() {
        return getHost().isReady();
    }

    public boolean isActive() {
        return this.active;
    }

    public final void destroy() {
        // destroyed guards re-entry: destroy on an active guide runs complete, whose dismiss calls
        // destroy again, which returns at once; onDestroy runs a single time.
        if (!this.destroyed) {
            this.destroyed = true;
            if (this.active) {
                complete();
            }
            onDestroy();
        }
    }

    protected void onDestroy() {
    }
}
