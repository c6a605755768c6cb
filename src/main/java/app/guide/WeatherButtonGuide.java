/*
 * Highlights the antenna button in the HUD and shows a "Fix Weather" tooltip anchored to it,
 * ending the guide when the tooltip finishes. If the feature is already marked seen, launch
 * dismisses at once; otherwise it posts the setup to the GL thread. addButton starts the skin
 * highlight and registers tap, layout and interaction listeners. When the tooltip fires onFinish,
 * its state decides whether the feature is marked seen, and the guide dismisses on the main
 * thread. onDismiss posts removeButton back to the GL thread to undo the listeners and dispose of
 * the tooltip.
 */
package app.guide;

import app.landscape.undo.AntennaButton;
import app.landscape.undo.HudStage;
import app.settings2.PromoState;

import app.config2.Analytics;
import core.AppContext;
import app.i18n.Localization;

import kotlin.Unit;

import rs.lib.gl.ui.HighlightableComponent;
import rs.lib.gl.ui.SkinButton;
import rs.lib.gl.ui.Tooltip;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.Matrix2;
import rs.lib.mp.pixi.Rectangle;

public class WeatherButtonGuide extends GuideBase {
    private Tooltip button;
    /**
     * A scratch point reused by every computeButtonBounds call. Only the returned Rectangle
     * carries the result.
     */
    private Matrix2 tmpPoint = new Matrix2();
    private boolean userInteracted = false;

    public WeatherButtonGuide(GuideController controller) {
        super(controller);
    }

    private Rectangle computeButtonBounds(SkinButton antennaButton) {
        tmpPoint.x = 0;
        tmpPoint.y = 0;
        antennaButton.localToGlobal(tmpPoint, tmpPoint);
        Rectangle bounds = new Rectangle(tmpPoint.x, tmpPoint.y, antennaButton.getWidth(), antennaButton.getHeight());
        // The same clamp applied vertically: a bottom edge above the screen, such as top -50 with
        // height 40, is moved to -40.
        if (bounds.getTop() + bounds.getHeight() < 0) {
            bounds.setTop(0 - bounds.getHeight());
        }
        // A right edge past the left of the screen, such as x=-50 with width 40, is moved to -40.
        if (bounds.getLeft() + bounds.getWidth() < 0) {
            bounds.setLeft(0 - bounds.getWidth());
        }
        return bounds;
    }

    private AntennaButton getAntennaButton() {
        return getModel().getGlHost().hud.getSyviDexButton();
    }

    private EventListener<Event> buttonUpdater = new EventListener<Event>() {
        public void onEvent(Event e) {
            // A tap on the antenna button rolls the tooltip out.
            button.onRollOut();
        }
    };

    private EventListener stateListener = new EventListener() {
        public void onEvent(Object e) {
            // && binds tighter than ||, so a pressed state alone counts. A hovered state counts
            // only after interactionListener has set userInteracted.
            boolean shown = button.hoverState == rs.lib.gl.ui.Tooltip.STATE_PRESSED || button.hoverState == rs.lib.gl.ui.Tooltip.STATE_HOVERED && userInteracted;
            // The rest runs on the main thread, where both the PromoState write and the dismiss
            // happen.
            AppContext.getInstance().getMainThread().execute(() -> showIfActive(shown));
        }

        private Unit showIfActive(boolean shown) {
            if (shown) {
                PromoState.markFeatureSeen("syviDexButton");
            }
            // isActive prevents a second dismiss if the guide has already ended by another path.
            if (isActive()) {
                dismiss();
            }
            return null;
        }
    };


    private void removeButton() {
        // button is null when addButton never ran, for example when the host was not ready.
        // Teardown is then skipped.
        if (button == null) return;
        HudStage hud = getModel().getGlHost().hud;

        SkinButton antennaButton = getAntennaButton();
        antennaButton.tapped.remove(buttonUpdater);
        // The same cast as in addButton, which stops the highlight that addButton started.
        HighlightableComponent skin = (HighlightableComponent)antennaButton.getDefaultSkin();
        skin.stopHighlight();
        hud.getOnAfterLayout().remove(layoutListener);
        hud.getStage().getInteractionManager().getEvents().remove(interactionListener);

        // onFinish was added with addOnce. Removing it here covers a dismissal that happens before
        // the tooltip finishes.
        button.onFinish.removeListener(stateListener);
        button.dispose();
    }

    private EventListener<Event> layoutListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            AntennaButton antennaButton = getAntennaButton();
            Rectangle bounds = computeButtonBounds(antennaButton);
            // Bounds are computed on every layout, but the tooltip is moved only while it is on a
            // stage.
            if (button.getStage() == null) return;
            button.positionAt(bounds);
        }
    };
    private EventListener<Event> interactionListener = new EventListener<Event>() {
        public void onEvent(Event e) {
            // Any interaction event on the stage counts, so a hover after it is treated as a real
            // view of the tooltip.
            userInteracted = true;
        }
    };

    private void addButton() {
        HudStage hud = getModel().getGlHost().hud;
        SkinButton antennaButton = getAntennaButton();
        HighlightableComponent skin = (HighlightableComponent) antennaButton.getDefaultSkin();
        skin.startHighlight();
        button = new Tooltip();
        button.onFinish.addOnce(stateListener);
        button.setText(Localization.translate("Fix Weather"));
        button.setAutoHideDelay(10000);
        button.setAnchor(antennaButton);
        // onRollOver shows the tooltip right away. The auto-hide delay then leads to onFinish
        // without any user action.
        button.onRollOver();
        hud.addChild(button);
        Rectangle bounds = computeButtonBounds(antennaButton);
        // The first position is set here, and layoutListener keeps it in step after each HUD
        // layout.
        button.positionAt(bounds);
        antennaButton.tapped.add(buttonUpdater);
        hud.getOnAfterLayout().add(layoutListener);
        hud.getStage().getInteractionManager().getEvents().add(interactionListener);
    }

    private void onStopTask() {
        removeButton();
    }

    private void showButtonIfNeeded() {
        // Adds the tooltip only while isHostReady() is true.
        if (!isHostReady()) return;
        addButton();
    }

    // GuideBase
    @Override
    protected void launch() {
        Analytics.logEvent("ugc_weather_button_guide_launch", null);

        if (PromoState.isFeatureSeen("syviDexButton")) {
            dismiss();
            return;
        }
        getModel().getGlThreadController().post(() -> showButtonIfNeeded());
    }

    @Override
    protected void onDismiss() {
        super.onDismiss();
        // Removal is posted to the GL thread, the same thread that ran addButton.
        getModel().getGlThreadController().post(() -> onStopTask());
    }
}
