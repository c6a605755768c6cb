package app.landscape.undo;

import app.datetime.Ticker;
import rs.lib.gl.ui.SkinButton;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

/**
 * Draws attention to a button with a short pulse at the start of every 2000 ms cycle: the button
 * grows to 115% and back within the first 400 ms and rests for the rest of the cycle.
 */
public class ButtonAnimator {
	private static final long CYCLE_MS = 2000;
	private static final float PULSE_PART = 0.2f;
	private static final float PULSE_SCALE = 0.15f;

	private final Ticker ticker;
	private final SkinButton target;
	private long elapsedTime = 0;

	private final EventListener onTick = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			// Time does not advance while the button is off stage.
			if (target.getStage() == null) return;
			elapsedTime += ticker.delta;
			float t = (elapsedTime % CYCLE_MS) / (float) CYCLE_MS;
			float scale = 1;
			if (t <= PULSE_PART) {
				scale = 1 + PULSE_SCALE * (float) Math.sin(t / PULSE_PART * Math.PI);
			}
			target.setScaleX(scale);
			target.setScaleY(scale);
		}
	};

	private final EventListener onAddedToStage = new EventListener() {
		@Override
		public void onEvent(Object o) {
			// Centres the pivot once the button has a size, so it grows about its middle.
			target.getOnAddedToStage().remove(this);
			target.validate();
			target.setPivotX(target.getWidth() / 2);
			target.setPivotY(target.getHeight() / 2);
		}
	};

	public ButtonAnimator(Ticker ticker, SkinButton target) {
		this.ticker = ticker;
		this.target = target;
	}

	public void start() {
		target.getOnAddedToStage().add(onAddedToStage);
		ticker.onTick.add(onTick);
	}

	/**
	 * Restores the normal size; elapsed time is kept, so a restart continues the cycle.
	 */
	public void stop() {
		ticker.onTick.remove(onTick);
		target.getOnAddedToStage().remove(onAddedToStage);
		target.setScaleX(1);
		target.setScaleY(1);
	}
}
