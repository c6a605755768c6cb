/*
 * Runs a tutorial that places a finger sprite and a hint label at the temperature indicator and
 * pulses the inspector folder's alpha until the folder's action fires. start looks up the
 * indicator and the folder, registers listeners and a pulse timer, then calls showHint to build
 * the sprite and the label. Layout, resize and state events all feed into updatePosition or
 * updateVisibility. finish and stop both go through hideHint, which removes every listener and
 * display object it added and then dispatches ticker. finish also marks the tutorial complete on
 * the main thread.
 */
package app.guide;

import app.config2.Analytics;
import core.AppContext;
import app.datetime.PeriodicTimer;
import app.host2.WidgetHost;
import app.landscape.undo.HudStage;
import app.i18n.Localization;
import app.main.AppBase;
import app.ui.StageController;
import app.settings2.GeneralOptions;

import rs.lib.mp.event.Signal;

import rs.lib.gl.ui.SkinButton;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.display.ValidatedDisplayObject;
import yo.lib.gl.ui.screen.wait.WaitScreen;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Matrix2;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.time.Moment;

import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.inspector.InspectorFolder;

import app.config2.Log2;

import kotlin.Unit;

public class TouchInspectorController {
    /**
     * Non-null from start until hideHint. hideHint treats null as nothing to undo, which makes
     * repeated calls harmless.
     */
    private PeriodicTimer pulseTimer;
    private AppBase host;
    private boolean started;
    private InspectorFolder inspectorFolder;
    private DisplayObjectContainer fingerSprite;
    private SkinButton hintText;
    private TemperatureIndicator temperatureIndicator;
    private float fingerScale;
    /**
     * Dispatched with null at the end of hideHint to tell outside code the tutorial has ended.
     */
    public Signal ticker = new Signal();

    public TouchInspectorController(AppBase host) {
        this.host = host;
    }

    /**
     * The settings write is posted to the main thread, while the hint teardown runs immediately on
     * the calling thread.
     */
    private void finish() {
        Analytics.logEvent("tut_inspector_touch_done", null);
        AppContext.getInstance().getMainThread().post(() -> setTutorialShown());
        hideHint();
    }

    private void hideHint() {
        // The timer is read and cleared before cleanup, so a nested call, such as one from a
        // ticker listener, stops at the null check.
        PeriodicTimer timer = pulseTimer;
        if (timer == null) return;
        pulseTimer = null;
        timer.stop();
        timer.onTick.remove(pulseListener);
        // Restores full opacity, since the last pulse tick may have left the folder faded.
        inspectorFolder.setAlpha(1);
        inspectorFolder.onAction.removeListener(inspectorActionListener);

        Moment momentModel = host.getModel().getMomentModel().moment;
        momentModel.onChange.remove(momentListener);

        StageController stageController = host.getGlHost();
        WaitScreen stageChild = stageController.waitScreenController.getWaitScreen();
        HudStage hud = stageController.hud;
        Stage stage = stageController.getStage();

        hud.getOnAfterLayout().remove(afterLayoutListener);
        temperatureIndicator.onResize.removeListener(temperatureResizeListener);
        temperatureIndicator.onExpandableChange.remove(expandableListener);
        stage.onResize.remove(stageResizeListener);
        stageChild.onVisibleChange.removeListener(visibilityListener);

        // Only objects that were actually created are removed, and the fields are nulled so
        // updateVisibility stops at its null check.
        if (fingerSprite != null) {
            stage.removeChild(fingerSprite);
            fingerSprite = null;
        }

        if (hintText != null) {
            hintText.parent.removeChild(hintText);
            hintText = null;
        }

        ticker.dispatch(null);
    }

    private static Unit setTutorialShown() {
        GeneralOptions.setTutorialInspectorComplete(true);
        return null;
    }

    private EventListener momentListener = new EventListener<Event>() {
        public void onEvent(Event e) {
            onMomentChanged(e);
        }
    };

    private EventListener<Event> afterLayoutListener = e -> onAfterLayout(e);
    private EventListener<Event> temperatureResizeListener = e -> onTemperatureResize(e);
    private EventListener expandableListener = (EventListener<Event>) e -> onExpandableChanged(e);
    private EventListener<Event> inspectorActionListener = e -> onInspectorAction(e);
    private EventListener stageResizeListener = (EventListener<Event>) e -> onStageResize(e);
    private EventListener<Object> visibilityListener = e -> onVisibilityChanged(null);
    private EventListener<Event> pulseListener = new EventListener<Event>() {
        public void onEvent(Event e) {
            long t = System.currentTimeMillis();
            long period = 1000;
            // The time is the position within a 1000 ms cycle, in [0,1). Alpha is
            // |time-0.5|*1.6+0.2, which gives 1.0 at the cycle edge, 0.2 at the middle and 0.6 at
            // time 0.25.
            float time = (float)(t % period) / period;

            float alpha = Math.abs(time - 0.5f);
            alpha *= 0.8f;
            alpha *= 2;
            alpha += 0.2f;
            inspectorFolder.setAlpha(alpha);
        }
    };

    private void onMomentChanged(Event e) {
        updateVisibility();
    }

    private void onAfterLayout(Event e) {
        updatePosition();
    }

    private void onTemperatureResize(Event e) {
        updatePosition();
    }

    private void onExpandableChanged(Event e) {
        updateVisibility();
    }

    private void onInspectorAction(Event e) {
        finish();
    }

    private void onStageResize(Event e) {
        updatePosition();
    }

    private void onVisibilityChanged(Event e) {
        updateVisibility();
    }

    private void updatePosition() {
        // Skipped while hidden or while the indicator is detached. updateVisibility calls this
        // again right after making the sprite visible.
        if (!fingerSprite.isVisible()) return;
        if (temperatureIndicator.parent == null) return;

        StageController stageController = host.getGlHost();
        Stage stage = stageController.getStage();
        HudStage hud = stageController.hud;

        WidgetHost uiManager = stage.getUiManager();
        float scale = uiManager.scale;

        temperatureIndicator.validate();
        // The anchor is the indicator's bottom centre plus 2 scaled units. It is converted from
        // the indicator's parent space through global space into the finger's parent space.
        Matrix2 point = new Matrix2(temperatureIndicator.getX() + temperatureIndicator.getWidth() / 2, temperatureIndicator.getY() + temperatureIndicator.getHeight() + scale * 2);
        temperatureIndicator.parent.localToGlobal(point, point);
        fingerSprite.parent.globalToLocal(point, point);
        fingerSprite.setX(point.x);
        fingerSprite.setY(point.y);

        // Apply, set the width limit, invalidate, then apply again, so getWidth reflects the new
        // wrapping before centring. For example, stage width 1000 at scale 2 gives a limit of
        // min(980, 600) = 600.
        hintText.apply();
        hintText.getLabel().setMaxWidth(Math.min(stage.getWidth() - 10 * scale, 300 * scale));
        hintText.invalidate();
        hintText.apply();

        // Centred horizontally. Vertically it sits 75 scaled units below the header, for example
        // header 100 at scale 2 gives y = 250.
        int x = (int)(stage.getWidth() / 2 - hintText.getWidth() / 2);
        int y = (int)(hud.getHeaderController().getHeader().getHeight() + 25 * scale);
        y = (int)(y + 50 * scale);

        hintText.setX(x);
        hintText.setY(y);
    }

    private void showHint() {
        StageController stageController = host.getGlHost();
        HudStage hud = stageController.hud;
        Stage stage = stageController.getStage();

        WidgetHost uiManager = stage.getUiManager();
        float scale = uiManager.scale;
        fingerScale = TutorialScale.getScale();
        //Function disabled for the case of absent thermometer widget
        if (temperatureIndicator == null) {
            Log2.warn("Temperature indicator not found, \"Touch Inspector\" tutorial skipped");
            return;
        }

        // The pivot (72, 0) is the point of the sprite that updatePosition places on the anchor.
        // Its scale combines the tutorial scale with the UI scale.
        fingerSprite = host.tutorialTask.getAtlas().requireRegion("finger");
        fingerSprite.setPivotX(72);
        fingerSprite.setPivotY(0);
        fingerSprite.setScaleX(fingerScale * scale);
        fingerSprite.setScaleY(fingerScale * scale);
        stage.addChild(fingerSprite);

        SkinButton hint = new SkinButton();
        hint.setAlphaKey("alpha");
        hint.setColorKey("color");
        hint.setEnabled(false);
        hint.fontStyle = uiManager.getFontStyles().getMediumFontStyle();
        hint.setHudReadConflict(hud.getHudReadConflict());
        hintText = hint;
        hud.addChild(hint);
        String translation ="Tap the temperature to reveal weather information";
        hintText.setText(Localization.translate(translation));

        // Resize listening starts before the first updatePosition. The other listeners follow, and
        // updateVisibility settles the initial state.
        stage.onResize.add(stageResizeListener);
        updatePosition();

        hud.getOnAfterLayout().add(afterLayoutListener);
        temperatureIndicator.onResize.add(temperatureResizeListener);
        temperatureIndicator.onExpandableChange.add(expandableListener);
        stageController.waitScreenController.getWaitScreen().onVisibleChange.add(visibilityListener);
        updateVisibility();
    }

    private void updateVisibility() {
        if (fingerSprite == null) return;
        Moment momentModel = host.getModel().getMomentModel().moment;
        StageController stageController = host.getGlHost();
        HudStage hud = stageController.hud;
        WaitScreen stageChild = stageController.waitScreenController.getWaitScreen();
        InspectorFolder folder = hud.getInspectorFolderController().getFolder();
        // Shown only when all four conditions hold: the indicator is expandable, the folder is
        // closed, the moment is live and the wait screen is hidden.
        boolean visible = temperatureIndicator.isExpandable() && !folder.isOpen() && momentModel.isLive() && !stageChild.isVisible();
        // No change means nothing to do, so repeated events do not reposition the sprite or touch
        // the timer.
        if (fingerSprite.isVisible() == visible) return;
        fingerSprite.setVisible(visible);
        hintText.setVisible(visible);

        updatePosition();

        // The pulse runs only while the hint is shown. Hiding it also resets the folder to full
        // opacity.
        pulseTimer.setRunning(visible);
        if (!visible) {
            inspectorFolder.setAlpha(1);
        }
    }

    public void stop() {
        hideHint();
    }

    public void start() {
        // A second call is only logged, not refused, and the setup below runs again.
        if (started) {
            Log2.error("TutorialInspectorTouchController.start() for the second time");
        }
        started = true;
        Analytics.logEvent("tut_inspector_touch_start", null);
        HudStage hud = host.getGlHost().hud;
        temperatureIndicator = hud.getInspectorFolderController().getTemperatureIndicator();
        // With no indicator, nothing is registered and pulseTimer stays null, so a later stop does
        // nothing.
        if (temperatureIndicator == null) return;

        host.getModel().getMomentModel().moment.onChange.add(momentListener);

        inspectorFolder = hud.getInspectorFolderController().getFolder();
        inspectorFolder.onAction.add(inspectorActionListener);

        pulseTimer = new PeriodicTimer(16);
        pulseTimer.onTick.add(pulseListener);
        pulseTimer.start();

        showHint();
    }
}
