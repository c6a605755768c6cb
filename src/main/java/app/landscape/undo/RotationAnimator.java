/*
 * Rotates a button on each ticker tick in a 3000 ms cycle, moving only during the first 20% of it.
 * start also centres the pivot once the button joins a stage, so it turns about its middle.
 */
package app.landscape.undo;

import app.datetime.Ticker;
import rs.lib.gl.ui.SkinButton;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

public class RotationAnimator {

	private long elapsedTime = 0;
	private SkinButton target;
	private EventListener onTick = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			if (target.getStage() == null) return;
			// Time advances only while on stage and is not reset by stop, so a restart continues
			// the same phase.
			elapsedTime += ticker.delta;
			long time = elapsedTime;
			long cycleTime = 3000;
			float cycleDelta = time % cycleTime;
			float t = cycleDelta / cycleTime;
			long cycle = (long) (time / (float) cycleTime);
			float t2 = 0.2f;
			// animate only during the first part of each cycle: every tenth cycle a full turn, otherwise a wiggle
			if (t <= t2) {
				double x;
				if (cycle % 10 == 9) {
					// A full turn across the window. For example, t = 0.1 gives 180 degrees.
					x = t / t2 * 1 * 360;
				}
				else {
					// Swings up to 15 degrees either way, about 3.2 oscillations per window.
					x = Math.sin(t / t2 * 20) * 15;
				}

				float r = (float)(x * Math.PI / 180);
				target.setRotation(r);
			}
			else {
				target.setRotation(0);
			}
		}
	};
	private Ticker ticker;
	private EventListener onAddedToStage = new EventListener() {

		@Override
		public void onEvent(Object o) {
			// One-shot: the pivot is set on the first stage add only.
			target.getOnAddedToStage().remove(this);
			target.validate();
			target.setPivotX(target.getWidth() / 2);
			target.setPivotY(target.getHeight() / 2);
		}
	};

	public RotationAnimator(Ticker ticker, SkinButton target) {
		this.target = target;
		this.ticker = ticker;
	}

	public void start() {
		target.getOnAddedToStage().add(onAddedToStage);
		ticker.onTick.add(onTick);
	}

	public void stop() {
		ticker.onTick.remove(onTick);
		target.setRotation(0);
	}
}
