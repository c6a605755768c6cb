/*
 * Declares what a map widget provides: start and stop hooks, asynchronous loading with readiness
 * sent through an event dispatcher, camera and zoom control, projection and visible-region
 * queries, click callbacks, styling, tile overlays, markers and disposal.
 */
package app.map2;

import overlay.TileOverlay2;

import overlay.TileOverlayOptions;

import kotlin.Unit;

import rs.lib.mp.event.EventDispatcher;

import rs.lib.mp.event.EventListener;

import util.collect.Consumer;

public interface MapView {

    void onStart();

    void onStop();

    void loadMapAsync();

    void createMapFragment(int resourceId);

    boolean isMapServiceAvailable();

    EventDispatcher<Boolean> getOnMapReady();

    boolean getSupportsSettingMinMaxZoom();

    boolean getApplyTransparencyToTiles();

    boolean isInvisibleOverlayTileLoadAllowed();

    int getMinZoom();

    void setMinZoom(int value);

    int getMaxZoom();

    void setMaxZoom(int value);

    void showErrorDialog();

    MapUiSettings getUISettings();

    /**
     * Of the two overloads, this one takes an int zoom with no animation flag; the other takes a
     * float zoom and an explicit animated flag.
     */
    void moveCamera(LatLng latLng, int zoom);

    void moveCamera(LatLng latLng, float zoom, boolean animated);

    void setOnCameraChangeListener(EventListener<TargetWithZoom> listener);

    TargetWithZoom getCameraPosition();

    VisibleRegion2 getVisibleRegion();
    MapProjection getMapProjection();

    /**
     * Both click listeners are Kotlin Function1 values, so a Java map-click listener must return
     * Unit.INSTANCE, and a marker-click listener must return a Boolean.
     */
    void setOnMapClickListener(kotlin.jvm.functions.Function1<? super LatLng, Unit> listener);

    void setOnMarkerClickListener(kotlin.jvm.functions.Function1<? super MapMarker, Boolean> listener);

    void loadStyle(int resId);

    TileOverlay2 addTileOverlay(TileOverlayOptions tileOptions);

    MapMarker addMarkerFromBitmap(MarkerOptions2 markerOptions);

    MapMarker addMarkerFromResource(MarkerOptions2 markerOptions);

    void dispose();

}
