package app.landscape.undo;

import rs.lib.gl.ui.SkinButton;

/**
 * A header button as a guide target. The button keeps its own listeners for its usual job, so
 * the default action has nothing more to do; a guide's action runs on top of them.
 */
public class HeaderTarget extends GuidedButton {
	private final HeaderController controller;
	private final SkinButton button;

	public HeaderTarget(HeaderController controller, SkinButton button) {
		super(() -> {
		});
		this.controller = controller;
		this.button = button;
	}

	@Override
	public SkinButton getButton() {
		return button;
	}

	@Override
	public HudStage getHudStage() {
		return controller.getApp().getGlHost().screen;
	}
}
