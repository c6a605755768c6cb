// Stand-in for TileProvider of Google Maps (not served here): gives the tile at x, y of a zoom
// level. It is always called off the main thread.
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile getTile(int x, int y, int zoom);
}
