// Stand-in for TileOverlay of Google Maps (not served here): tiles of one provider drawn over the
// map stand-in. Tiles are asked from the provider on a background executor, decoded and kept until
// clearTileCache.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public final class TileOverlay {
    /** What the overlay needs from the map stand-in. */
    public interface Host {
        Executor tileExecutor();

        void redraw();

        void removeOverlay(TileOverlay overlay);
    }

    private final TileProvider provider;
    private final float transparency;
    private final Host host;
    private final Map<String, Bitmap> tiles = new HashMap<>();
    private final Set<String> loading = new HashSet<>();
    private boolean visible;
    private int generation;

    /** Made by the map stand-in. */
    public TileOverlay(TileOverlayOptions options, Host host) {
        this.provider = options.getTileProvider();
        this.visible = options.isVisible();
        this.transparency = options.getTransparency();
        this.host = host;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            host.redraw();
        }
    }

    public float getTransparency() {
        return transparency;
    }

    public void clearTileCache() {
        synchronized (tiles) {
            tiles.clear();
            loading.clear();
            generation++;
        }
        host.redraw();
    }

    public void remove() {
        host.removeOverlay(this);
    }

    /**
     * The decoded tile if it has arrived; otherwise starts asking the provider (once) and returns
     * null. An empty tile is kept as null too, without asking again.
     */
    public Bitmap tile(final int x, final int y, final int zoom) {
        final String key = zoom + "/" + x + "/" + y;
        final int requestGeneration;
        synchronized (tiles) {
            if (tiles.containsKey(key)) {
                return tiles.get(key);
            }
            if (loading.contains(key) || provider == null) {
                return null;
            }
            loading.add(key);
            requestGeneration = generation;
        }
        host.tileExecutor().execute(() -> {
            Bitmap bitmap = null;
            try {
                Tile tile = provider.getTile(x, y, zoom);
                if (tile != null && tile.data != null && tile.data.length > 0) {
                    bitmap = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
                }
            } catch (RuntimeException e) {
                bitmap = null;
            }
            synchronized (tiles) {
                if (requestGeneration != generation) {
                    return;
                }
                loading.remove(key);
                tiles.put(key, bitmap);
            }
            host.redraw();
        });
        return null;
    }
}
