/*
 * Holds one PhoneInspector for a wallpaper model. createInspector builds it non-interactive, named
 * "background", with its crumb bar hidden and clipping allowed when the location host service is
 * enabled. getInspector returns null before that.
 */
package wallpaper.screen;

import app.host.LocationHostModel;
import app.model.WallpaperModel;

import yo.lib.gl.ui.inspector.phone.PhoneInspector;

public class PhoneInspectorHolder {
    private WallpaperModel host;
    private PhoneInspector inspector;

    public PhoneInspectorHolder(WallpaperModel host) {
        this.host = host;
    }

    /**
     * Each call builds a fresh inspector and replaces the stored one, so doLayout calls it only
     * when none exists yet.
     */
    public PhoneInspector createInspector() {
        inspector = new PhoneInspector(host.getInspectorModel());
        inspector.name = "background";

        inspector.allowClip = LocationHostModel.serviceEnabled;
        inspector.setInteractive(false);
        inspector.setCrumbBarVisible(false);
        return inspector;
    }

    public PhoneInspector getInspector() {
        return inspector;
    }
}
