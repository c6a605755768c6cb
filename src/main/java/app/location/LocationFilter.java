/*
 * Holds flags that choose which location groups to include: all, selection, last geolocation, home
 * and recents. home is a public field. The others are private and set through setters, and only
 * all has a getter. toString prints each flag on its own line.
 */
package app.location;

import util.StringUtils;

public final class LocationFilter {
    private boolean all;
    private boolean lastGeoLocation;
    public boolean home;
    private boolean recents;
    private boolean selection;

    public final boolean getAll() {
        return this.all;
    }

    public final void setAll(boolean all) {
        this.all = all;
    }

    public final void setLastGeoLocation(boolean lastGeoLocation) {
        this.lastGeoLocation = lastGeoLocation;
    }

    public final void setRecents(boolean recents) {
        this.recents = recents;
    }

    public final void setSelection(boolean selection) {
        this.selection = selection;
    }

    @Override
    public String toString() {
        return StringUtils.trimIndent("\n            all=" + this.all + "\n            selection=" + this.selection + "\n            lastGeoLocation=" + this.lastGeoLocation + "\n            home=" + this.home + "\n            recents=" + this.recents + "\n            ");
    }
}
