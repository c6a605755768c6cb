/*
 * Controls how the inspector folder opens and closes within the HUD stage. attach builds the
 * folder once and subscribes to option, resize, page, model and action events, and detach undoes
 * this; analytics events are logged on every attach call. The open state is either set straight
 * from options in updateOpenState or morphed. To morph, startMorph prepares the folder and, on
 * phones, two overlay animations. A timer then advances progressValue by speed per elapsed
 * millisecond, eases it and feeds setMorphPhase until it reaches 0 or 1. completeMorph stops the
 * timer and opens the folder if the phase is above 0.5; after a tap, it also stores that choice in
 * InspectorOptions.
 */
package app.landscape7;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import app.datetime.DateRange;
import app.datetime.PeriodicTimer;
import app.datetime.TimeUtils;
import app.animation.PointAnimation;
import app.config2.Analytics;
import app.i18n.Localization;
import app.landscape.undo.HudStage;
import app.moment.MomentModel;
import app.settings2.GeneralOptions;
import app.settings2.HudOptions;
import app.settings2.InspectorOptions;

import core.AppContext;
import app.device.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;

import rs.lib.gl.ui.UiControl;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;

import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.TimeIndicator;
import yo.lib.gl.ui.TimeLabel;
import yo.lib.gl.ui.inspector.Inspector;
import yo.lib.gl.ui.inspector.InspectorFolder;
import yo.lib.model.repository.Options;

public class InspectorController {
    private HudStage host;
    private Inspector inspector;
    private InspectorFolder folder;
    private TemperatureIndicator temperatureIndicator;
    private long lastTickTime;
    /**
     * Progress per elapsed millisecond. Its sign sets the direction, and 0.004 covers a full morph
     * in about 250 ms.
     */
    private float speed = 0.004f;
    private Interpolator interpolator = new AccelerateDecelerateInterpolator();
    private MomentModel clock;
    /**
     * True while the folder is in a manual morph. The morph may be driven by the timer (animating)
     * or by outside requestMorph and setMorphPhase calls.
     */
    private boolean morphing;
    private float morphPhase = 0.0f;
    private boolean openTarget;
    private PointAnimation timeOverlay;
    private PointAnimation tempOverlay;

    /**
     * Set by a tap so that completeMorph stores the final open state once. Other morphs leave the
     * options untouched.
     */
    private boolean snapPending = false;
    private boolean animating = false;
    private float progressValue = 0.0f;
    private PeriodicTimer timer;

    private EventListener afterInitListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // The swipe controller is used only after the inspector's afterInit. Starting a scroll
            // cancels a pending folder press.
            inspector.getSwipeController().scrollStartedEvent.add(pressCancelListener);

            updateTimeLabel();
        }
    };


    private EventListener optionsListener = new EventListener<Event>() {
        private Unit refreshOpenState() {
            updateOpenState(false);
            temperatureIndicator.setExpandHintVisible(!GeneralOptions.isTutorialInspectorComplete());
            return null;
        }

        @Override
        public void onEvent(Event event) {
            // Option changes are handled as a task posted to the host's thread controller, which
            // re-checks the open state and the expand hint.
            host.getThreadController().post(() -> {
                return refreshOpenState();
            });
        }
    };

    private EventListener dataListener = (EventListener<Event>) (Event e) -> {
        onDataChanged(e);
    };

    private EventListener resizeListener = (EventListener<Event>) (Event value) -> {
        onStageResized(value);
    };

    private EventListener pressCancelListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            folder.cancelPress();
        }
    };

    private EventListener actionListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event t) {
            // Ignores taps during a morph that no timer is driving, such as one started by
            // requestMorph.
            if (morphing && !animating) {
                return;
            }

            // With the HUD hidden, a tap collapses the HUD instead of toggling the inspector.
            if (!HudOptions.isHudVisible()) {
                host.getHud().collapse();
                return;
            }

            // During a morph, a tap reverses the current target; otherwise it flips the folder's
            // open state.
            boolean open = !folder.isOpen();
            if (morphing) {
                open = !openTarget;
            }

            snapPending = true;
            animateTo(open);
        }
    };

    private EventListener pageListener = (EventListener<Event>) (event) -> {
        onPageChange(event);
    };

    private EventListener tickListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            long now = System.currentTimeMillis();
            long dt = now - lastTickTime;
            lastTickTime = now;
            // For example, at speed 0.004 and a 16 ms gap, progress rises by 0.064. Clamping to
            // the range 0 to 1 marks the end in the current direction.
            progressValue = progressValue + (speed * dt);
            boolean done = false;
            if (speed > 0) {
                if (progressValue > 1.0f) {
                    progressValue = 1.0f;
                    done = true;
                }
            } else {
                if (progressValue < 0) {
                    progressValue = 0;
                    done = true;
                }
            }

            // Accelerate-decelerate easing maps linear progress to the phase, so the folder moves
            // slowly at both ends.
            float phase = interpolator.getInterpolation(progressValue);
            setMorphPhase(phase);
            if (done) {
                completeMorph();
            }
        }
    };


    public InspectorController(HudStage host) {
        this.host = host;
    }

    private void completeMorph() {
        stopTicker();
        commitMorph();
        snapToTarget();
    }

    private void onDataChanged(Event event) {
        updateTimeLabel();
    }

    private void onStageResized(Event event) {
        updateOpenState(false);
    }

    private static Unit dismissHint() {
        InspectorOptions.markPageChanged();
        return null;
    }

    private static void onPageChange(Event event) {
        AppContext.getInstance().getThreadController().post(() -> {
            return dismissHint();
        });
    }

    private static Unit setHintState(boolean value) {
        InspectorOptions.setInspectorVisible(value);
        return null;
    }

    private void snapToTarget() {
        if (!snapPending) {
            return;
        }
        snapPending = false;

        // A phase above 0.5 counts as open, the same threshold commitMorph uses for the folder.
        boolean value = morphPhase > 0.5f;
        AppContext.getInstance().getThreadController().post(() -> {
            return setHintState(value);
        });
    }

    private void startMorph(boolean toOpen) {
        morphing = true;
        openTarget = toOpen;
        timeOverlay = null;
        tempOverlay = null;
        folder.startManualMorph(openTarget);
        float uiScale = folder.getStage().getUiManager().scale;


        // Overlays exist only on phones. The time indicator slides left off screen by its width
        // plus 30 scaled units, and the live button moves from below the time indicator to below
        // the folder's full view.
        if (DeviceInfo.isPhone) {
            TimeIndicator timeIndicator = this.host.getTimeIndicatorController().getIndicator();
            timeOverlay = new PointAnimation(timeIndicator);
            timeOverlay.setStartPoint(host.uiScale, timeIndicator.getY());
            timeOverlay.setEndPoint(-timeIndicator.getWidth() - 30 * uiScale, timeIndicator.getY());

            DisplayObject buttonView = this.host.getLiveButtonController().getContainer();


            tempOverlay = new PointAnimation(buttonView);
            float ty = timeIndicator.getY() + timeIndicator.getHeight() + host.uiScale;
            // In right-to-left layouts, the button starts below the temperature indicator at the
            // folder's top instead.
            if (Localization.isRtl) {
                ty = folder.getY() + temperatureIndicator.getHeight() + host.uiScale + 15*uiScale;
            }
            tempOverlay.setStartPoint(buttonView.getX(), ty);
            UiControl fullView = folder.getFullView();
            tempOverlay.setEndPoint(buttonView.getX(), folder.getY() + fullView.getHeight() + host.uiScale);
        }
    }

    private void stopTicker(){
        // Returns early when no animation runs, so repeated calls do nothing.
        if (!animating) return;
        timer.stop();
        timer.onTick.remove(tickListener);

        animating = false;
    }

    private void updateOpenState(boolean checkOnly) {
        boolean hudVisible = HudOptions.isHudVisible();
        boolean profilerVisible = InspectorOptions.isInspectorVisible();
        Boolean isPortrait = host.getStage().isPortraitOrientation();

        // The folder is open only when both the HUD and inspector options are on, and on phones
        // only in portrait orientation.
        boolean open = hudVisible && profilerVisible;
        if (DeviceInfo.isPhone) {
            open = open && isPortrait;
        }

        if (folder.isOpen() == open) {
            return;
        }

        // The first call from attach (checkOnly) also snaps the morph phase to the end value. On
        // tablets outside that call, the folder flag is not set here and the host is only
        // invalidated and re-applied.
        if (checkOnly || DeviceInfo.isPhone) {
            folder.setOpen(open);

            if (checkOnly) {
                setMorphPhase(open ? 1 : 0);
            }
        }

        host.invalidate();
        host.apply();
    }

    private void updateTimeLabel() {
        TimeLabel label = inspector.getTimeLabel();
        if (label == null) {
            return;
        }

        // The label shows the date at medium time size when the HUD level is 2, or when the
        // current local time is at or past the end of the forecast range, converted to the
        // moment's time zone.
        DateRange range = clock.getLocation().updater.getForecast().getRange();
        boolean inCurrentRange = false;
        if (range != null) {
            long momenTime = TimeUtils.toTimeZone(range.end, clock.moment.getTimeZone());
            inCurrentRange = TimeUtils.compare(clock.moment.getCurrentLocalTime(), momenTime, true) >= 0;
        }

        boolean slide = (host.getHudLevel() == 2) || inCurrentRange;
        label.setDateVisible(slide);
        label.setMediumTimeSize(slide);
        label.setAnimateColumn(host.getHudLevel() == 0);
    }

    public void endMorph() {
        commitMorph();
    }

    public void commitMorph() {
        morphing = false;

        // The folder ends open when the phase passed the midpoint. For example, a morph stopped at
        // 0.6 ends open.
        boolean open = morphPhase > 0.5f;
        folder.setOpen(open);
        folder.finishManualMorph();
    }

    public Inspector getInspector() {
        return inspector;
    }

    public float getMorphPhase() {
        return morphPhase;
    }

    public TemperatureIndicator getTemperatureIndicator() {
        return temperatureIndicator;
    }

    public InspectorFolder getFolder() {
        return folder;
    }

    public boolean isMorphing() {
        return morphing;
    }

    public void refreshTimeLabel() {
        updateTimeLabel();
    }

    public void setMorphPhase(float value) {
        morphPhase = value;
        folder.setMorphingPhase(value);
        // overlays start moving at phase 0.2 and arrive at phase 0.7
        if (timeOverlay != null) {
            // For example, a value of 0.45 gives (0.45 - 0.2) * 2 = 0.5, and values outside the
            // moving band clamp to 0 or 1.
            float phase = (float)Math.min(1.0f, Math.max(0, (value - 0.2) * 2));
            timeOverlay.animate(phase);
        }
        if (tempOverlay != null) {
            float phase = (float)Math.min(1.0f, Math.max(0, (value - 0.2) * 2));
            tempOverlay.animate(phase);
        }
    }

    /**
     * A call during a morph only stops the timer, if one is running, and leaves the phase where it
     * is. Otherwise it starts a manual morph with no animation.
     */
    public void requestMorph(boolean open) {
        if (morphing) {
            if (animating){
                stopTicker();
            }
            return;
        }
        startMorph(open);
    }

    public void animateTo(boolean open) {
        // The direction is set even when an animation is already running, so a second call
        // reverses it midway.
        speed = Math.abs(speed) * (open ? 1 : -1);

        if (animating) {
            return;
        }
        animating = true;

        if (!morphing) {
            startMorph(open);
            // A fresh morph starts from the closed or open end. A running manual morph continues
            // from its current phase.
            progressValue = open ? 0 : 1;
        } else {
            progressValue = morphPhase;
        }

        timer.onTick.add(tickListener);
        lastTickTime = System.currentTimeMillis();
        timer.start();
    }

    public InspectorFolder attach(Inspector inspectorTarget, TemperatureIndicator temperatureIndicatorTarget) {
        // Setup runs only when no folder exists, that is on the first call or after detach. Later
        // calls just log analytics and return the same folder.
        if (folder == null) {
            clock = host.getApp().getModel().getMomentModel();
            inspector = inspectorTarget;
            temperatureIndicator = temperatureIndicatorTarget;

            folder = new InspectorFolder(inspector, temperatureIndicator);
            folder.init();

            folder.setHudReadConflict(host.getHudReadConflict());
            updateOpenState(true);

            folder.onAction.add(actionListener);
            Options.getRead().onChange.add(optionsListener);
            host.getStage().onResize.add(resizeListener);
            inspector.onPageChange.add(pageListener);

            clock.getChangeEvent().add(dataListener);

            inspector.afterInit.add(afterInitListener);

            // The timer is created only here, so animateTo needs attach to have run first.
            timer = new PeriodicTimer(1);

            temperatureIndicator.setExpandHintVisible(!GeneralOptions.isTutorialInspectorComplete());
        }

        Map<String, String> params = new HashMap<>();
        params.put("open", Boolean.toString(folder.isOpen()));
        Analytics.logEvent("inspector_open", params);

        Map<String, String> params1 = new HashMap<>();
        params1.put("swiped", Boolean.toString(InspectorOptions.isPageChanged()));
        Analytics.logEvent("inspector_swiped", params1);

        return folder;
    }

    public void detach() {
        if (folder == null) {
            return;
        }

        // The timer stops first, so no tick reaches the folder after it is disposed.
        if (animating){
            stopTicker();
        }

        clock.getChangeEvent().remove(dataListener);
        Options.getRead().onChange.removeListener(optionsListener);
        host.getStage().onResize.remove(resizeListener);
        inspector.afterInit.removeListener(afterInitListener);
        folder.onAction.removeListener(actionListener);

        // pressCancelListener is added only in afterInit, so it is removed only if the inspector
        // finished initialising.
        if (inspector.isInitialized()) {
            inspector.getSwipeController().scrollStartedEvent.remove(pressCancelListener);
        }

        inspector.onPageChange.removeListener(pageListener);

        folder.dispose();
        folder = null;
    }

    /**
     * Applies the HUD level: the parts shown depend on it.
     */
    public void updateLayout() {
        refreshTimeLabel();
    }
}
