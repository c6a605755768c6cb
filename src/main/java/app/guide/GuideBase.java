package app.guide;

/**
 * Base of the guides that open a dialog of their own: a timed guide that launches after the idle
 * delay, or at once when instant or forced (opened from a notification).
 */
public abstract class GuideBase extends TimedGuide {
    public GuideBase(GuideController host) {
        super(host);
    }

    @Override
    protected abstract void launch();
}
