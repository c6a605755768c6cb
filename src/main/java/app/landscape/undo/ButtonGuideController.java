/*
 * Attaches a guide, with an optional tooltip bubble, to a GuidedButton. show closes any guide
 * already on that button, registers this one, swaps the button's action for finishAction, and
 * subscribes to layout, stage interaction and resize so the bubble follows the button. The first
 * interaction elsewhere either hides the bubble or closes the guide, depending on mode. finish
 * undoes all of this in one place: it restores the default action, disposes the bubble, removes
 * every listener, unregisters the guide, and dispatches a ButtonGuideEvent carrying MODE_CLOSE or
 * MODE_HIDE.
 */
package app.landscape.undo;

import app.i18n.Localization;
import app.device.DeviceInfo;
import rs.lib.gl.ui.SkinButton;
import rs.lib.gl.ui.Tooltip;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Matrix2;
import rs.lib.mp.pixi.PixiEvent;
import rs.lib.mp.pixi.Rectangle;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.event.Signal;

public class ButtonGuideController {

	private final GuidedButton host;
	private String text;
	private Tooltip guideView;
	private EventListener onBubbleClosed = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			// The guide closes only when the bubble finishes in the pressed state. guideView is
			// nulled first, so finish does not dispose that bubble.
			if (guideView.hoverState == Tooltip.STATE_PRESSED) {
				guideView = null;
				close();
			}
		}
	};
	private boolean listening;
	private EventListener onInteraction = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			// Interactions on the guided button itself are ignored here and left to the button's
			// own action.
			if (((PixiEvent)event).target == host.getButton()) return;
			Stage stage = host.getHudStage().getStage();
			// The listener removes itself on the first outside interaction, so only one tap
			// elsewhere is acted on.
			if (listening) {
				stage.getInteractionManager().getEvents().remove(onInteraction);
				listening = false;
			}

			// mode is compared with the ACTION_ constants, whose values 1 and 2 match MODE_CLOSE
			// and MODE_HIDE. Any other value throws.
			if (mode == ACTION_HIDE) {
				// Hiding keeps the guide registered, so the button still routes through
				// finishAction.
				guideView.setVisible(false);
			}
			else if (mode == ACTION_CLOSE) {
				close();
			}
			else {
				throw new RuntimeException("Unexpected action");
			}
		}
	};
	private EventListener onResize = new EventListener<Event>() {
		
		@Override
		public void onEvent(Event event) {
			if (guideView == null) return;
			Stage stage = guideView.getStage();
			// Hidden only on small screens in landscape. A small portrait screen, or any screen
			// that is not small, shows the bubble.
			boolean visible = stage.isPortraitOrientation() || !DeviceInfo.isSmallScreen;
			guideView.setVisible(visible);
			if (!visible) return;
			Rectangle bounds = computeBounds();
			guideView.positionAt(bounds);
		}
	};

	/**
	 * Converts the button's top-left corner to global coordinates through the shared tmpPoint. A
	 * box lying wholly above or left of the origin is pulled back to sit just outside that edge.
	 * For example, with top -100 and height 40, -100 + 40 < 0, so top becomes -40.
	 */
	private Rectangle computeBounds() {
		SkinButton button = host.getButton();
		Matrix2 transform = tmpPoint;
		transform.x = 0;
		transform.y = 0;
		button.localToGlobal(transform, transform);
		Rectangle bounds = new Rectangle(transform.x, transform.y, button.getWidth(), button.getHeight());
		if (bounds.getTop() + bounds.getHeight() < 0) {
			bounds.setTop(0 - bounds.getHeight());
		}
		if (bounds.getLeft() + bounds.getWidth() < 0) {
			bounds.setLeft(0 - bounds.getWidth());
		}
		return bounds;
	}

	private EventListener onLayout = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			if (guideView == null) return;
			Rectangle bounds = computeBounds();
			guideView.positionAt(bounds);
		}
	};

	private Runnable finishAction = new Runnable() {
		
		@Override
		public void run() {
			// A custom onDismiss replaces the button's default action; the two never both run.
			if (onDismiss != null) {
				onDismiss.run();
			}
			else {
				host.defaultAction.run();
			}
			// MODE_HIDE tells onHidden listeners the guide ended through the button, not through
			// close.
			finish(MODE_HIDE);
		}
	};
	public Signal onHidden = new Signal();
	public static int ACTION_CLOSE = 1;
	public static int ACTION_HIDE = 2;

	public static int MODE_CLOSE = 1;
	public static int MODE_HIDE = 2;
	public int mode = ACTION_CLOSE;
	private Matrix2 tmpPoint = new Matrix2();
	private Runnable onDismiss;

	public ButtonGuideController(GuidedButton host, Runnable onDismiss) {
		this.host = host;
		this.onDismiss = onDismiss;
	}

	private void finish(int action) {
		// Restoring the default action first stops later taps from coming back to this guide.
		host.action = host.defaultAction;
		host.onGuideHidden();
		DisplayObjectContainer hud = host.getHudStage();
		if (guideView != null) {
			guideView.dispose();
		}
		if (listening) {
			Stage stage = hud.getStage();
			stage.getInteractionManager().getEvents().remove(onInteraction);
			listening = false;
		}
		host.getHudStage().getOnAfterLayout().remove(onLayout);
		hud.getStage().onResize.remove(onResize);
		host.setGuide(null);
		onHidden.dispatch(new ButtonGuideEvent(this, action));
	}

	public void close() {
		finish(MODE_CLOSE);
	}

	public void setText(String value) {
		text = value;
	}

	public void show() {
		// Only one guide per button: the previous guide is closed, and dispatches its own
		// onHidden, before this one registers.
		ButtonGuideController current = host.getGuide();
		if (current != null) {
			current.close();
		}
		host.setGuide(this);
		host.action = finishAction;
		host.onGuideShown();
		host.getHudStage().getOnAfterLayout().add(onLayout);
		HudStage hud = host.getHudStage();
		Stage stage = hud.getStage();
		float uiScale = stage.getUiManager().scale;
		// Without text no bubble is made, but the button's action is still intercepted and outside
		// interactions are still watched.
		if (text != null) {
			guideView = new Tooltip(); guideView.onFinish.addListener(onBubbleClosed);
			guideView.setMaxWidth(300*uiScale);
			guideView.setText(Localization.translate(text));
			hud.addChild(guideView);
			Rectangle bounds = computeBounds();
			guideView.positionAt(bounds);
			// Applies the same small-screen landscape rule as onResize, but through roll over and
			// roll out instead of setVisible.
			boolean visible = !stage.isPortraitOrientation() && DeviceInfo.isSmallScreen ? false : true;
			if (visible) {
				guideView.onRollOver();
			}
			else {
				guideView.onRollOut();
			}
		}
		// The listening flag lets either finish or onInteraction remove the interaction listener,
		// each only once.
		listening = true;
		stage.getInteractionManager().getEvents().add(onInteraction);
		stage.onResize.add(onResize);
	}

	public static class ButtonGuideEvent extends Event {
		public final ButtonGuideController guide;
		public final int action;

		public ButtonGuideEvent(ButtonGuideController guide, int action) {
			super("buttonGuide");
			this.guide = guide;
			this.action = action;
		}
	}
}
