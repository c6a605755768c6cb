/*
 * Ends by running its callback: doStart finishes at once when no worker timer is set, otherwise it
 * resets and starts that timer.
 */
package rs.lib.script;

import app.datetime.PeriodicTimer;

import app.config2.Task2;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

public final class ScriptTask extends Script {
	private Task2 callback;
	private PeriodicTimer worker;

	public ScriptTask(Task2 callback) {
		this.callback = callback;
		// The listener is created but not kept or registered anywhere
		new EventListener<Event>() {

			@Override
			public void onEvent(Event e) {
				ScriptTask.runCallback(ScriptTask.this);
			}
		};
	}

	public final static void runCallback(ScriptTask t) {
		t.finishWithCallback();
	}
	
	/**
	 * The callback runs even for a cancelled task; only finish is skipped once isCancelled is set.
	 */
	private final void finishWithCallback() {
		if (callback != null) callback.run();
		if (isCancelled) {
			return;
		}
		
		finish();
	}


	@Override
	protected void doStart() {
		if (worker == null) {
			finishWithCallback();
			return;
		}
		worker.reset();
		worker.start();
	}
}
