// Stand-in for GoogleMap of Google Maps (play-services-maps, not served here). There is no map
// service or base map here: the stand-in keeps the camera, markers and tile overlays, draws the
// overlays' tiles and the markers on a plain background in Web Mercator, pans by dragging, zooms
// with its zoom buttons, and reports taps on markers and on the map and camera moves to the
// listeners.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Executor;

/**
 * Keeps markers, tile overlays and the camera, draws them when MapCanvasView draws, and turns that
 * view's pans and taps into camera moves, zoom-button steps, marker clicks and map clicks. Unlike
 * the Maps SDK, each camera move here keeps only the target and a zoom clamped to the zoom
 * preferences. Bearing and tilt are dropped, and the map never rotates or tilts, even though
 * UiSettings reports rotate gestures as enabled.
 */
public final class GoogleMap {
    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private static final float DEFAULT_MIN_ZOOM = 2f;
    private static final float DEFAULT_MAX_ZOOM = 21f;

    private MapCanvasView view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService tileExecutor = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "MapTiles");
        t.setDaemon(true);
        return t;
    });
    private final List<Marker> markers = new ArrayList<>();
    private final List<TileOverlay> overlays = new ArrayList<>();
    private final UiSettings uiSettings;
    private final TileOverlay.Host overlayHost;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), DEFAULT_MIN_ZOOM);
    private float minZoom = DEFAULT_MIN_ZOOM;
    private float maxZoom = DEFAULT_MAX_ZOOM;
    private int markerCounter;
    private OnCameraMoveListener cameraMoveListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private MapStyleOptions style;

    private final Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint markerPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    GoogleMap(MapCanvasView view) {
        this.view = view;
        this.uiSettings = new UiSettings(() -> this.view.postInvalidate());
        this.overlayHost = new TileOverlay.Host() {
            @Override
            public Executor tileExecutor() {
                return tileExecutor;
            }

            @Override
            public void redraw() {
                GoogleMap.this.view.postInvalidate();
            }

            @Override
            public void removeOverlay(TileOverlay overlay) {
                mainHandler.post(() -> {
                    overlays.remove(overlay);
                    GoogleMap.this.view.invalidate();
                });
            }
        };
        float density = view.getResources().getDisplayMetrics().density;
        bubblePaint.setColor(Color.WHITE);
        bubblePaint.setShadowLayer(2 * density, 0, density, 0x40000000);
        textPaint.setColor(0xFF202020);
        textPaint.setTextSize(14 * density);
        buttonPaint.setColor(Color.WHITE);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + markerCounter++, options, () -> view.postInvalidate());
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options, overlayHost);
        overlays.add(overlay);
        view.invalidate();
        return overlay;
    }

    public void clear() {
        markers.clear();
        overlays.clear();
        view.invalidate();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera.target, camera.zoom, view.getWidth(), view.getHeight());
    }

    public float getMaxZoomLevel() {
        return maxZoom;
    }

    public float getMinZoomLevel() {
        return minZoom;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        this.cameraMoveListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    /**
     * The style is only stored and never used in drawing, and true is returned for any input,
     * whereas the Maps SDK applies the style and returns false when it cannot be parsed.
     */
    public boolean setMapStyle(MapStyleOptions style) {
        this.style = style;
        return true;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.position);
    }

    /** Moves at once; the stand-in does not animate. */
    public void animateCamera(CameraUpdate update) {
        setCamera(update.position);
    }

    public void setMaxZoomPreference(float maxZoomPreference) {
        maxZoom = Math.max(DEFAULT_MIN_ZOOM, Math.min(DEFAULT_MAX_ZOOM, maxZoomPreference));
        if (minZoom > maxZoom) {
            minZoom = maxZoom;
        }
        setCamera(camera);
    }

    public void setMinZoomPreference(float minZoomPreference) {
        minZoom = Math.max(DEFAULT_MIN_ZOOM, Math.min(DEFAULT_MAX_ZOOM, minZoomPreference));
        if (maxZoom < minZoom) {
            maxZoom = minZoom;
        }
        setCamera(camera);
    }

    private void setCamera(CameraPosition position) {
        float zoom = Math.max(minZoom, Math.min(maxZoom, position.zoom));
        CameraPosition next = new CameraPosition(position.target, zoom);
        boolean changed = !next.target.equals(camera.target) || next.zoom != camera.zoom;
        camera = next;
        if (changed) {
            view.invalidate();
            if (cameraMoveListener != null) {
                cameraMoveListener.onCameraMove();
            }
        }
    }

    // Drawing and touch, called by the map view.

    void draw(Canvas canvas) {
        canvas.drawColor(0xFFE8E4DA);
        Projection projection = getProjection();
        int tileZoom = Math.max(0, (int) Math.floor(camera.zoom));
        double scale = Math.pow(2, camera.zoom - tileZoom);
        double tileSize = Projection.TILE_SIZE * scale;
        int tilesPerSide = 1 << tileZoom;
        double left = projection.left();
        double top = projection.top();
        int firstX = (int) Math.floor(left / tileSize);
        int lastX = (int) Math.floor((left + view.getWidth()) / tileSize);
        int firstY = Math.max(0, (int) Math.floor(top / tileSize));
        int lastY = Math.min(tilesPerSide - 1, (int) Math.floor((top + view.getHeight()) / tileSize));
        Rect src = new Rect();
        RectF dst = new RectF();
        for (TileOverlay overlay : new ArrayList<>(overlays)) {
            if (!overlay.isVisible()) {
                continue;
            }
            tilePaint.setAlpha(Math.round((1f - overlay.getTransparency()) * 255));
            for (int ty = firstY; ty <= lastY; ty++) {
                for (int tx = firstX; tx <= lastX; tx++) {
                    int wrappedX = ((tx % tilesPerSide) + tilesPerSide) % tilesPerSide;
                    Bitmap tile = overlay.tile(wrappedX, ty, tileZoom);
                    if (tile == null) {
                        continue;
                    }
                    src.set(0, 0, tile.getWidth(), tile.getHeight());
                    float x = (float) (tx * tileSize - left);
                    float y = (float) (ty * tileSize - top);
                    dst.set(x, y, x + (float) tileSize, y + (float) tileSize);
                    canvas.drawBitmap(tile, src, dst, tilePaint);
                }
            }
        }
        Context context = view.getContext();
        Marker bubbleMarker = null;
        for (Marker marker : new ArrayList<>(markers)) {
            if (!marker.isVisible()) {
                continue;
            }
            Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap(context) : null;
            Point p = projection.toScreenLocation(marker.getPosition());
            if (icon != null) {
                markerPaint.setAlpha(Math.round(marker.getAlpha() * 255));
                canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight(), markerPaint);
            } else {
                markerPaint.setColor(0xFFE53935);
                markerPaint.setAlpha(Math.round(marker.getAlpha() * 255));
                canvas.drawCircle(p.x, p.y - markerRadius(), markerRadius(), markerPaint);
            }
            if (marker.isInfoWindowShown()) {
                bubbleMarker = marker;
            }
        }
        if (bubbleMarker != null) {
            drawInfoWindow(canvas, projection, bubbleMarker);
        }
        if (uiSettings.isZoomControlsEnabled()) {
            drawZoomButtons(canvas);
        }
    }

    private float markerRadius() {
        return 8 * view.getResources().getDisplayMetrics().density;
    }

    private int markerHeight(Marker marker) {
        Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap(view.getContext()) : null;
        return icon != null ? icon.getHeight() : Math.round(2 * markerRadius());
    }

    private int markerWidth(Marker marker) {
        Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap(view.getContext()) : null;
        return icon != null ? icon.getWidth() : Math.round(2 * markerRadius());
    }

    private void drawInfoWindow(Canvas canvas, Projection projection, Marker marker) {
        float density = view.getResources().getDisplayMetrics().density;
        Point p = projection.toScreenLocation(marker.getPosition());
        String title = marker.getTitle();
        float textWidth = textPaint.measureText(title);
        float pad = 8 * density;
        float bottom = p.y - markerHeight(marker) - 4 * density;
        float height = textPaint.getTextSize() + 2 * pad;
        RectF box = new RectF(p.x - textWidth / 2 - pad, bottom - height, p.x + textWidth / 2 + pad, bottom);
        canvas.drawRoundRect(box, 4 * density, 4 * density, bubblePaint);
        canvas.drawText(title, box.left + pad, box.bottom - pad - textPaint.descent(), textPaint);
    }

    private RectF zoomButton(boolean zoomIn) {
        float density = view.getResources().getDisplayMetrics().density;
        float size = 40 * density;
        float margin = 12 * density;
        float right = view.getWidth() - margin;
        float bottom = view.getHeight() - margin - (zoomIn ? size : 0);
        return new RectF(right - size, bottom - size, right, bottom);
    }

    private void drawZoomButtons(Canvas canvas) {
        float density = view.getResources().getDisplayMetrics().density;
        Paint sign = new Paint(Paint.ANTI_ALIAS_FLAG);
        sign.setColor(0xFF505050);
        sign.setStrokeWidth(2 * density);
        for (boolean zoomIn : new boolean[] {true, false}) {
            RectF r = zoomButton(zoomIn);
            canvas.drawRect(r, buttonPaint);
            float cx = r.centerX();
            float cy = r.centerY();
            float half = r.width() / 4;
            canvas.drawLine(cx - half, cy, cx + half, cy, sign);
            if (zoomIn) {
                canvas.drawLine(cx, cy - half, cx, cy + half, sign);
            }
        }
    }

    void panBy(float dx, float dy) {
        Projection projection = getProjection();
        Point centre = new Point(Math.round(view.getWidth() / 2f + dx), Math.round(view.getHeight() / 2f + dy));
        setCamera(new CameraPosition(projection.fromScreenLocation(centre), camera.zoom));
    }

    void tap(float x, float y) {
        if (uiSettings.isZoomControlsEnabled()) {
            for (boolean zoomIn : new boolean[] {true, false}) {
                if (zoomButton(zoomIn).contains(x, y)) {
                    setCamera(new CameraPosition(camera.target, camera.zoom + (zoomIn ? 1 : -1)));
                    return;
                }
            }
        }
        Projection projection = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (!marker.isVisible()) {
                continue;
            }
            Point p = projection.toScreenLocation(marker.getPosition());
            float halfWidth = markerWidth(marker) / 2f;
            if (x >= p.x - halfWidth && x <= p.x + halfWidth && y >= p.y - markerHeight(marker) && y <= p.y) {
                boolean handled = markerClickListener != null && markerClickListener.onMarkerClick(marker);
                if (!handled) {
                    for (Marker other : markers) {
                        if (other != marker) {
                            other.hideInfoWindow();
                        }
                    }
                    marker.showInfoWindow();
                    setCamera(new CameraPosition(marker.getPosition(), camera.zoom));
                }
                return;
            }
        }
        for (Marker marker : markers) {
            marker.hideInfoWindow();
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }

    /** The fragment made a new view (for example after a configuration change). */
    void attach(MapCanvasView newView) {
        this.view = newView;
        newView.invalidate();
    }

    void release() {
        tileExecutor.shutdownNow();
    }
}
