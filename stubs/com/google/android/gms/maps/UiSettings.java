// Stand-in for UiSettings of Google Maps (not served here): which controls and gestures the map
// offers. The map stand-in draws zoom buttons when zoom controls are on; it has no rotation.
package com.google.android.gms.maps;

public final class UiSettings {
    private final Runnable onChange;
    private boolean rotateGesturesEnabled = true;
    private boolean zoomControlsEnabled;

    UiSettings(Runnable onChange) {
        this.onChange = onChange;
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGesturesEnabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        if (zoomControlsEnabled != enabled) {
            zoomControlsEnabled = enabled;
            onChange.run();
        }
    }
}
