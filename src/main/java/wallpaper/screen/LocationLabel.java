/*
 * Shows the current location name, centered by the wallpaper screen, after the location changes.
 * The constructor subscribes locationListener to the location controller's change event. When the
 * name differs from the label text, the listener sets the new text, shows and recolors the label,
 * and restarts updateTimer, whose event makes hideListener hide the label again. doDispose removes
 * both listeners and stops the timer.
 */
package wallpaper.screen;

import app.datetime.PeriodicTimer;
import app.font.TextField;
import app.host2.WidgetHost;
import app.layout.LayoutStyle;
import app.layout.SimpleLayoutStyle;
import app.location.LocationController;
import app.device2.Assertions;

import rs.lib.gl.ui.LayoutContainer;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

public class LocationLabel extends LayoutContainer {
    private LandscapeScreen view;

    private EventListener locationListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            LocationController locationController = view.engine.getModel().getLocationController();
            String id = locationController.getCurrentLocationId();
            if (!getStage().getRenderer().isValid()) {
                // nothing to do once the renderer is disposed
                return;
            }
            // A missing info for the current location is treated as fatal; the message carries the
            // current and resolved ids for diagnosis.
            if (locationController.getCurrentInfo() == null) {
                throw new RuntimeException("locataion.getInfo() is null, id=" + id + ", resolvedId=" + locationController.getResolvedId());
            }

            String locationName = locationController.getCurrentInfo().getName();
            // Only a changed name shows the label and restarts the timer, so repeated events for
            // the same location do not keep it visible. The screen is invalidated either way.
            if (!Assertions.areEqual(label.getText(), locationName)) {
                label.setText(locationName);
                label.setVisible(true);
                updateColor();
                invalidate();
                updateTimer.start();
                updateTimer.reset();
            }

            view.invalidate();
        }
    };
    public TextField label;
    private PeriodicTimer updateTimer;
    private EventListener hideListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            label.setVisible(false);
        }
    };

    public LocationLabel(LandscapeScreen wallpaperView) {
        super(createStyle());
        this.view = wallpaperView;
        // The label uses the medium font style of the stage's UI manager and starts with empty
        // text.
        TextField lab = new TextField(wallpaperView.getStage().getUiManager().getFontStyles().getMediumFontStyle());
        label = lab;
        lab.setText("");
        addChild(lab);
        updateTimer = new PeriodicTimer(2000, 1);
        updateTimer.event.addListener(hideListener);

        wallpaperView.engine.getModel().getLocationController().changeEvent.addListener(locationListener);
    }

    private static LayoutStyle createStyle() {
        return new SimpleLayoutStyle();
    }

    private void updateColor() {
        if (getStage() == null) return; // when the view is not added to the stage yet

        WidgetHost uiManager = getStage().getUiManager();
        // Color and alpha come from the UI manager's "color" and "alpha" properties, so the label
        // follows the current UI theme values.
        int color = uiManager.getIntProperty("color");
        float alpha = uiManager.getFloatProperty("alpha");
        label.setColor(color);
        label.setAlpha(alpha);
    }

    @Override
    protected void doDispose() {
        // Unsubscribing first stops later location changes from reaching this disposed label.
        view.engine.getModel().getLocationController().changeEvent.removeListener(locationListener);
        updateTimer.event.removeListener(hideListener);
        updateTimer.stop();
        updateTimer = null;

    }
}
