package hud;

import app.landscape.undo.GuidedButton;
import app.landscape.undo.HudStage;
import rs.lib.gl.ui.SkinButton;

/**
 * A HUD button offered to button guides, with the action it runs when no guide is shown.
 */
public class GuideHost extends GuidedButton {
    private final HudStage hud;
    private final SkinButton button;

    public GuideHost(HudStage hud, SkinButton button, Runnable defaultAction) {
        super(defaultAction);
        this.hud = hud;
        this.button = button;
    }

    @Override
    public SkinButton getButton() {
        return button;
    }

    @Override
    public HudStage getHudStage() {
        return hud;
    }
}
