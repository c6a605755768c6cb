/*
 * Holds one ClassicInspector for a wallpaper model. createInspector builds it from the model's
 * inspector model, names it "background", makes it non-interactive and allows clipping when the
 * location host service is enabled. getInspector returns null until then.
 */
package wallpaper.screen;

import app.host.LocationHostModel;
import app.model.WallpaperModel;

import yo.lib.gl.ui.inspector.classic.ClassicInspector;

public class ClassicInspectorHolder {
    private WallpaperModel host;
    private ClassicInspector inspector;

    public ClassicInspectorHolder(WallpaperModel host) {
        this.host = host;
    }

    /**
     * Each call builds a new inspector and replaces the stored one, so doLayout calls it only when
     * getInspector returns null.
     */
    public ClassicInspector createInspector() {
        inspector = new ClassicInspector(host.getInspectorModel());
        inspector.name = "background";

        inspector.allowClip = LocationHostModel.serviceEnabled;
        inspector.setInteractive(false);
        return inspector;
    }

    public ClassicInspector getInspector() {
        return inspector;
    }
}
