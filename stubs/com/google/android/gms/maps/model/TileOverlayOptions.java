// Stand-in for TileOverlayOptions of Google Maps (not served here): provider, visibility and
// transparency of a tile overlay to add.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    TileProvider tileProvider;
    boolean visible = true;
    float transparency;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public TileOverlayOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public TileOverlayOptions transparency(float transparency) {
        if (transparency < 0f || transparency > 1f) {
            throw new IllegalArgumentException("Transparency must be in the range [0..1]");
        }
        this.transparency = transparency;
        return this;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public boolean isVisible() {
        return visible;
    }

    public float getTransparency() {
        return transparency;
    }
}
