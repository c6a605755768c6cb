/*
 * Base for guides that wait for a timer tick before launching. onStart launches directly for
 * instant or forced guides; otherwise updateTimer creates a PeriodicTimer whose tick calls launch
 * at most once, guarded by launched. Before launch, pausing stops and drops the timer, resuming
 * recreates it, and a touch resets and restarts it so the wait begins again. log collects a trace
 * of lifecycle calls that is attached to the exception thrown on a second launch.
 */
package app.guide;

import app.datetime.PeriodicTimer;

import app.config2.DebugFlags;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

public abstract class TimedGuide extends Guide {
    private boolean launched;
    private PeriodicTimer timer;

    public boolean instant;
    /** Set when the guide is opened on request (a notification); it then launches at once. */
    public boolean forced;
    protected String log;

    public TimedGuide(GuideController guideController) {
        super(guideController);
        this.log = "";
    }

    private PeriodicTimer createTimer() {
        return new PeriodicTimer(5000L, 1);
    }

    /**
     * Aligns the timer with paused: when unpaused and no timer runs, it creates and starts one;
     * when paused, it stops and drops it. A timer that exists but is not running while one should
     * run makes it throw.
     */
    private void updateTimer() {
        boolean currentlyRuuning = this.timer != null && this.timer.isRunning();
        // The timer runs only while the guide is not paused; otherwise it is stopped and
        // dropped.
        boolean shouldBeRunning = !this.paused;
        if (currentlyRuuning == shouldBeRunning) return;

        if (shouldBeRunning) {
            if (this.timer != null) throw new IllegalStateException("myTimer is already created");
            this.timer = this.createTimer();
            this.timer.tickEvent.addListener(this.timerListener);
            this.timer.start();
        } else {
            if (this.timer == null) return;
            this.timer.tickEvent.removeListener(this.timerListener);
            this.timer.stop();
            this.timer = null;
        }
    }

    private final EventListener timerListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // Ticks while paused are ignored. A tick after launch throws, with the lifecycle trace
            // in the message.
            if (paused) return;

            if (launched) {
                IllegalStateException e = new IllegalStateException("Already launched, log...\n" + log);
                throw e;
            }
            launched = true;
            TimedGuide.this.launch();
        }
    };

    protected abstract void launch();

    @Override
    protected void onDestroy() {

    }

    @Override
    protected void onDismiss() {
        log += "doFinish(), myTimer=myTimer\n";
        // Stopping and detaching the timer here keeps launch from firing after dismissal; with no
        // timer there is nothing to stop.
        if (this.timer == null) {
            return;
        }

        this.timer.stop();
        this.timer.tickEvent.removeListener(this.timerListener);
        this.timer = null;
    }

    @Override
    protected void onPaused() {
        log += "doPaused(), myTimer=" + this.timer + "\n";
        // After launch, pause and resume no longer touch the timer.
        if (this.launched) return;
        updateTimer();
    }

    @Override
    protected void onResumed() {
        log += "doResumed(), launched=" + this.launched +  ", myTimer=" + this.timer + "\n";
        if (this.launched) return;
        updateTimer();
    }

    @Override
    protected void onStart() {
        log += "doStart(), paused=" + this.paused + "\n";
        // Instant or forced guides skip the timer entirely and launch inside onStart.
        if (this.instant || this.forced) {
            this.launched = true;
            this.launch();
        } else {
            updateTimer();
        }
    }

    @Override
    protected void onTouch() {
        log += "doViewTouch(), myTimer=" + this.timer + ", myIsLaunched=" + this.launched + ", paused=" + this.getMainActivity().isPaused() + "\n";
        // Touches after launch or while paused are ignored. Otherwise reset and start make the
        // wait begin again.
        if (this.launched || this.paused) return;

        PeriodicTimer t = this.timer;
        if (t == null) {
            // A missing timer before launch is reported with the guide's state and trace in strict
            // mode, and ignored otherwise.
            if (DebugFlags.isStrictMode) {
                throw new RuntimeException("myTimer is null. this=" + this
                        + ", myIsDisposing=" + this.destroyed + ", myIsCancelled=" + this.completed + ", myIsRunning=" + this.active + "\nlog..." + this.log);
            }
            return;
        }

        t.reset();
        t.start();
    }
}
