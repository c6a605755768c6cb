package app.guide;

import app.config2.Analytics;
import app.settings2.GeneralOptions;

/**
 * Turns the landscape's fun events (special holiday and event scenes) on in the renderer when
 * the user has them enabled but the running renderer has them off, then ends.
 */
public class FunGuide extends TimedGuide {
    public FunGuide(GuideController host) {
        super(host);
        this.instant = true;
    }

    @Override
    protected void launch() {
        final boolean enabled = GeneralOptions.isFunEnabled();
        if (enabled) {
            Analytics.logEvent("fun_guide_launch", null);
            // The renderer reads the flag on its next frame.
            getModel().getGlHost().getRenderer().getSettings().funSettings.enabled = true;
        }
        dismiss();
    }
}
