/*
 * Base for a clipped display object that plays one run at a time: start() calls the subclass's
 * onStart and marks it running, while finish() calls onFinish, clears the flag and dispatches
 * finishedEvent. Calling either one out of turn throws an Error.
 */
package animation2;

import rs.lib.mp.event.Signal;

import app.main.AppBase;

import rs.lib.mp.gl.display.ValidatedDisplayObject;

public abstract class AnimatedView extends ValidatedDisplayObject {
    public Signal finishedEvent = new Signal();
    protected boolean active;
    protected AppBase stage;
    private boolean running;

    public AnimatedView(AppBase stage) {
        super();
        this.stage = stage;
        setClipToBounds(true);
    }

    protected abstract void onStart();

    protected abstract void onFinish();

    protected abstract void executeTask(Runnable task);

    @Override
    protected void doDispose() {
        this.stage = null;
        super.doDispose();
    }

    public boolean getActive() {
        return this.active;
    }

    public void runTask(Runnable task) {
        this.executeTask(task);
    }

    public void finish() {
        if (!this.running) throw new Error("Not running");
        this.onFinish();
        // The flag is cleared before dispatching, so a finishedEvent listener may call start()
        // again.
        this.running = false;
        this.finishedEvent.dispatch(null);
    }

    public void start() {
        if (this.running) throw new Error("Already running");
        this.onStart();
        this.running = true;
    }
}
