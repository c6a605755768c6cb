package app.landscape.undo;

import rs.lib.gl.ui.SkinButton;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

/**
 * A HUD button that a ButtonGuideController can take over: while a guide is shown, a tap runs
 * the guide's action instead of the button's default action.
 */
public abstract class GuidedButton {
	/** What a tap does when no guide is shown. */
	public Runnable defaultAction;
	/** What a tap does now; the guide swaps it and restores defaultAction when it finishes. */
	public Runnable action;
	private ButtonGuideController guide;
	private boolean attached;

	private final EventListener<Event> tapListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			onTap();
		}
	};

	protected GuidedButton(Runnable defaultAction) {
		this.defaultAction = defaultAction;
		this.action = defaultAction;
	}

	public abstract SkinButton getButton();

	public abstract HudStage getHudStage();

	public ButtonGuideController getGuide() {
		return guide;
	}

	public void setGuide(ButtonGuideController guide) {
		this.guide = guide;
	}

	/**
	 * Listens to the button's taps while a guide is shown; the button is highlighted meanwhile.
	 */
	public void onGuideShown() {
		SkinButton button = getButton();
		if (!attached) {
			attached = true;
			button.tapped.add(tapListener);
		}
		button.hovered = true;
	}

	public void onGuideHidden() {
		SkinButton button = getButton();
		if (attached) {
			attached = false;
			button.tapped.remove(tapListener);
		}
		button.hovered = false;
	}

	protected void onTap() {
		Runnable a = action;
		if (a != null) a.run();
	}
}
