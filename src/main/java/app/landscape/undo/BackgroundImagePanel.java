/*
 * Shows a background texture and a smaller foreground texture stacked on one control, with the
 * foreground centred on the background and the control sized and pivoted to the background. Both
 * textures take their colour and alpha from UI manager properties. Those are applied once when the
 * panel joins a stage and again on each UI manager change event until it leaves the stage.
 */
package app.landscape.undo;

import app.host2.WidgetHost;

import rs.lib.gl.ui.UiControl;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.TextureQuad;

/**
 * Background image
 */
public class BackgroundImagePanel extends UiControl {
    public TextureQuad backgroundImage;
    public TextureQuad foregroundImage;

    /**
     * Kept in a field so that doStageRemoved can remove the same listener instance that
     * doStageAdded registered.
     */
    private EventListener uiColorListener = (EventListener<Event>) (event -> updateColor());

    private void updateColor() {
        WidgetHost uiManager = getStage().getUiManager();
        int bc = uiManager.getIntProperty("backgroundColor");
        float ba = uiManager.getFloatProperty("backgroundAlpha");
        backgroundImage.setColor(bc);
        backgroundImage.setAlpha(ba);
        int c = uiManager.getIntProperty("color");
        float a = uiManager.getFloatProperty("alpha");
        foregroundImage.setColor(c);
        foregroundImage.setAlpha(a);
    }

    @Override
    protected void doInit() {
        backgroundImage.setFiltering(2);
        addChild(backgroundImage);
        // The control takes the background's size, and the pivot goes to its centre so rotation
        // turns about the middle; a 200 by 100 background gives pivot (100, 50).
        setSize(backgroundImage.getWidth(), backgroundImage.getHeight());
        setPivotX(backgroundImage.getWidth() / 2);
        setPivotY(backgroundImage.getHeight() / 2);
        foregroundImage.setFiltering(2);
        addChild(foregroundImage);
        // Centres the foreground on the background: a 200 wide background and a 120 wide
        // foreground give dx = 100 - 60 = 40.
        float dx = backgroundImage.getWidth() / 2 - foregroundImage.getWidth() / 2;
        foregroundImage.setX(dx);
        float dy = backgroundImage.getHeight() / 2 - foregroundImage.getHeight() / 2;
        foregroundImage.setY(dy);
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        getStage().getUiManager().getChangeEvent().add(uiColorListener);
        // Applies the current colours at once, because the change event only reports later
        // changes.
        updateColor();
    }

    @Override
    protected void doStageRemoved() {
        super.doStageRemoved();
        getStage().getUiManager().getChangeEvent().remove(uiColorListener);
    }
}
