/*
 * Holds two independent boolean flags, both false until set, with plain getters and setters.
 */
package app.flags;

public final class StateFlags {
    private boolean running;
    private boolean paused;
    public final boolean getRunning() { return this.running; }
    public final boolean getPaused() { return this.paused; }

    public final void setRunning(boolean running) {this.running = running;}
    /**
     * Nothing links paused to running, so pausing is accepted even while running is false.
     */
    public final void setPaused(boolean paused) {this.paused = paused;}
}
