// Stand-in for Tile of Google Maps (not served here): one overlay tile, its size in pixels and its
// encoded image (PNG/JPEG), which may be null for an empty tile.
package com.google.android.gms.maps.model;

public final class Tile {
    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
