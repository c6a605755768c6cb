/*
 * Captures the constructing thread's controller, falling back to the main controller, and keeps a
 * one-way sealed flag. Subclasses call assertSeal to reject calls after sealing, and assertThread,
 * which runs the controller's pending work unless sealed or off any controller thread.
 */
package rs.lib.thread;

import app.config2.Dispatcher;

public class ThreadSealable {
	private ThreadController threadController;
	private boolean isSealed;
	
	public ThreadSealable() {
		threadController = Dispatcher.getCurrentThreadController();
		if (threadController == null) threadController = Dispatcher.getMainThreadController();
	}

	protected final void assertSeal() {
		if (isSealed) throw new IllegalStateException("sealed");
	}
	
	protected final void assertThread() {
		if (isSealed) return;
		if (Dispatcher.getCurrentThreadController() == null) return;
		threadController.runPending();
	}

	protected void doSeal() {
	}
	
	public final ThreadController getThreadController() {
		return threadController;
	}

	public final boolean isSealed() {
		return isSealed;
	}

	public final void seal() {
		// doSeal runs before the flag is set, so the hook can still pass assertSeal.
		doSeal();
		isSealed = true;
	}

}
