/*
 * A landscape panel for a landscape host that starts hidden unless debug flags are enabled.
 */
package wallpaper.screen;

import app.config2.DebugFlags;
import app.landscape.undo.LandscapePanel;

import yo.lib.gl.stage.LandscapeHost;

public class LandscapeHostView extends LandscapePanel {
    public LandscapeHostView(LandscapeHost landscapeHost) {
        super(landscapeHost);
        if (!DebugFlags.enabled) setHidden(true);
    }
}
