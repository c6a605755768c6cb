/*
 * Holds a container with a translated LIVE button that moves the moment back to live. The
 * controller is active while the moment is not live, not skipping, the HUD level is not 2 and the
 * debug flag does not hide the button. A change of state tweens the container's x to the focused
 * or unfocused position. Moment changes drive updateVisibility, and language changes relabel the
 * button through the host thread controller.
 */
package app.landscape.undo;

import animation.Animator2;
import animation.MultiValueAnimator;

import core.AppContext;
import app.device.DeviceInfo;

import app.backstack.MainFragment;

import app.i18n.Localization;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import layout.FlowLayout;

import app.model.RenderState;

import rs.lib.gl.ui.LayoutContainer;
import rs.lib.gl.ui.SkinButton;
import rs.lib.gl.ui.UiControl;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import app.config2.DebugFlags;

import app.tween.DisplayTweens;

public class LiveButtonController {
    private int focusedX = 0;
    private MultiValueAnimator animation;
    private HudStage host;
    private LayoutContainer container;
    private SkinButton liveButton;
    private int unfocusedX = 0;
    private EventListener buttonListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // The moment controller is stopped before skipping to live.
            LiveButtonController.this.host.getApp().getMomentController().stop();
            LiveButtonController.this.host.getApp().getMomentController().skipToLive();
            // On TV a focused button hands focus to the default target before going inactive.
            if (DeviceInfo.isTv && LiveButtonController.this.liveButton.isFocused()) {
                LiveButtonController.this.host.getFocusController().getDefaultFocus().setFocused(true);
            }
        }
    };
    private EventListener momentListener = (EventListener<Event>) event -> LiveButtonController.this.onMomentChanged(event);
    private final EventListener liveListener = new EventListener<Event>() {
        private Unit runUpdateLiveLabel() {
            LiveButtonController.this.updateLiveLabel();
            return null;
        }

        @Override
        public void onEvent(Event b_) {
            EventListener self = this;
            // The relabel is posted to the host's thread controller rather than run in the
            // language callback.
            LiveButtonController.this.host.getThreadController().post(() -> runUpdateLiveLabel());
        }
    };

    public LiveButtonController(HudStage host) {
        // Listener instance is created but never registered.
        new EventListener() {
            @Override
            public void onEvent(Object event) {
                AppContext.getInstance().getThreadController().post(new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        ((MainFragment) LiveButtonController.this.host.getApp().getFragment()).onLiveTapped();
                        return null;
                    }
                });
            }
        };
        this.host = host;
        RenderState model = host.getApp().getModel();
        // The scale is cut to an int, so 1.5 gives a 4-unit gap, the same as scale 1.
        int uiScale = (int) host.getStage().getUiManager().scale;
        FlowLayout layout = new FlowLayout();
        layout.setAlign(2);
        layout.setGap(4 * uiScale);
        LayoutContainer container = new LayoutContainer(layout);
        this.container = container;
        SkinButton liveButton = new SkinButton();
        if (DeviceInfo.isTv) {
            // On TV the button starts hidden; tweenListener shows it during animations.
            liveButton.setVisible(false);
        }
        liveButton.name = "yo-live-button";
        liveButton.hovered = true;
        liveButton.init();
        liveButton.setHudReadConflict(host.getHudReadConflict());
        liveButton.tapped.add(buttonListener);
        liveButton.getLabel().setText(Localization.translate("LIVE"));
        container.addChild(liveButton);
        this.liveButton = liveButton;
        model.getMomentModel().moment.onChange.add(momentListener);
        // Registered by a posted task; dispose removes it the same way.
        AppContext.getInstance().getThreadController().post(() -> this.addLiveListener());
    }

    private Unit removeLiveListener() {
        Localization.languageListeners.remove(liveListener);
        return null;
    }

    private Unit addLiveListener() {
        Localization.languageListeners.add(liveListener);
        return null;
    }

    private void onMomentChanged(Event b_) {
        this.updateVisibility();
    }

    private void animateTo(float x) {
        // currentX starts as NaN, which never equals x, so the first call always gets past this
        // check.
        if (this.currentX == x) {
            return;
        }
        this.currentX = x;
        MultiValueAnimator animation = this.animation;
        // The first call only builds the tween and sets x directly, with no animation.
        if (animation == null) {
            animation = DisplayTweens.xTween(this.container);
            animation.setDuration(500L);
            this.animation = animation;
            this.container.setX(x);
            this.animation.addListener(tweenListener);
            return;
        }
        // After the new target is set, start() runs the tween to it. A running tween is ended
        // first.
        animation.setFloatValues(x);
        // A running tween is ended before the restart.
        if (this.animation.isRunning()) {
            this.animation.end();
        }
        this.animation.start();
    }

    Animator2.AnimatorListener tweenListener = new Animator2.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator2 animator) {
            if (DeviceInfo.isTv) {
                LiveButtonController.this.liveButton.setVisible(true);
            }
            LiveButtonController.this.container.invalidate();
        }

        @Override
        public void onAnimationEnd(Animator2 animator) {
            if (DeviceInfo.isTv) {
                // On TV the button stays visible after the tween only while active.
                LiveButtonController.this.liveButton.setVisible(LiveButtonController.this.active);
            }
            LiveButtonController.this.container.invalidate();
        }

        @Override
        public void onAnimationCancel(Animator2 animator) {
        }

        @Override
        public void onAnimationRepeat(Animator2 animator) {
        }
    };

    private void updateLiveLabel() {
        this.getLiveButton().getLabel().setText(Localization.translate("LIVE"));
        this.getLiveButton().invalidate();
    }

    public void dispose() {
        AppContext.getInstance().getThreadController().post(() -> this.removeLiveListener());
        this.liveButton.tapped.remove(buttonListener);
        this.host.getApp().getModel().getMomentModel().moment.onChange.remove(momentListener);
        Animator2 animator = this.animation;
        if (animator != null) {
            animator.removeAllListeners();
        }
    }

    public UiControl getContainer() {
        return this.container;
    }

    public SkinButton getLiveButton() {
        return this.liveButton;
    }

    private float currentX = Float.NaN;

    private boolean suppressUpdate;

    private boolean active;

    /**
     * The next change of active state is applied without animation. If the state does not change
     * now, the flag stays set until a later change.
     */
    public void deferUpdate() {
        //skip animation
        suppressUpdate = true;
        updateVisibility();

    }

    public void setUnfocusedX(int value) {
        // Animates only if the controller is currently inactive and so uses this position.
        if (unfocusedX == value) {
            return;
        }
        unfocusedX = value;
        if (!this.active) {
            animateTo(value);
        }
    }

    public void setFocusedX(int value) {
        if (focusedX == value) {
            return;
        }
        focusedX = value;
        if (this.active) {
            animateTo(value);
        }
    }

    public void updateVisibility() {
        if (liveButton == null) {
            host.invalidate();
            return;
        }
        // The button is active when the moment is not live, not skipping, the HUD level is not 2
        // and the debug hide flag is off.
        boolean shouldBeActive = !host.getApp().getModel().getMomentModel().moment.isLive() && !this.host.getApp().getMomentController().isSkipping() &&
                this.host.getHudLevel() != 2 && !DebugFlags.hideLiveButton;
        // Nothing happens unless the active state flips.
        if (active == shouldBeActive) {
            return;
        }
        active = shouldBeActive;
        host.invalidate();

        if (suppressUpdate) {
            //skip animation
            suppressUpdate = false;
            return;
        }

        if (shouldBeActive) {
            this.liveButton.setFocusable(true);
            // The slide to the focused position runs only when the button is attached to a parent.
            if (liveButton.parent != null) {
                animateTo(focusedX);
            }
        } else {
            this.liveButton.setFocusable(false);
            animateTo(unfocusedX);
        }
    }

    /**
     * Applies the HUD level: the parts shown depend on it.
     */
    public void updateLayout() {
        updateVisibility();
    }
}
