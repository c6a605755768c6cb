/*
 * Adapts the Google Maps Android SDK to the app's own `MapView` interface by converting between
 * the app's coordinate, marker and overlay types and Google's. Set-up happens in a fixed order:
 * `createMapFragment` puts a `SupportMapFragment` into a container, and then `loadMapAsync` waits
 * for the `GoogleMap`, wires the click listeners and dispatches `onMapReady`. Almost every other
 * method reads the `lateinit` `map` field, so it must wait until that event has fired. Click
 * listeners are kept in fields and looked up at click time, so they may be set before or after the
 * map loads.
 */
package yo.host.map

import android.graphics.Bitmap
import android.graphics.Point

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileProvider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener

import overlay.TileOverlay2
import overlay.TileOverlayOptions

import app.map2.LatLngBounds2
import app.map2.MapMarker
import app.map2.MapProjection
import app.map2.MapUiSettings
import app.map2.MapView
import app.map2.MarkerOptions2
import app.map2.ScreenPoint
import app.map2.TargetWithZoom
import app.map2.VisibleRegion2
import app.map2.LatLng as YoLatLng
import map.IMarker
import map.IScreenPoint

/**
 * The activity must be an `AppCompatActivity` for `createMapFragment`, which casts it to one to
 * get the support fragment manager.
 */
class YoGoogleMap(private val activity: android.app.Activity) : MapView {
    private var onMapClickListener: ((YoLatLng) -> Unit)? = null
    private var onMarkerClickListener: ((MapMarker) -> Boolean)? = null
    private lateinit var mapFragment: SupportMapFragment
    /**
     * Coroutine scope on the main dispatcher that `addTileOverlay` uses to produce tiles on the
     * main thread.
     */
    internal val mainThreadScope = CoroutineScope(Dispatchers.Main)
    /**
     * Set only in the `loadMapAsync` callback; `dispose` checks it so it never touches `map`
     * before that field has been assigned.
     */
    private var initialized: Boolean = false

    internal lateinit var map: GoogleMap

    override fun isInvisibleOverlayTileLoadAllowed(): Boolean = true

    override fun setOnMapClickListener(listener: ((YoLatLng) -> Unit)?) {
        onMapClickListener = listener
    }

    override fun setOnMarkerClickListener(listener: ((MapMarker) -> Boolean)?) {
        onMarkerClickListener = listener
    }

    /**
     * The snippet becomes the Google marker title. The icon must be non-null and must actually be
     * a `Bitmap`, or the cast fails. A null icon, or a null result from `addMarker`, throws
     * `IllegalStateException`.
     */
    override fun addMarkerFromBitmap(markerOptions: MarkerOptions2): MapMarker {
        val googleMarkerOptions = MarkerOptions()
        markerOptions.snippet?.let { googleMarkerOptions.title(it) }
        googleMarkerOptions.alpha(0.9F)
        googleMarkerOptions.position(convertToGoogleLatLng(markerOptions.position))
        val bitmap = markerOptions.icon ?: error("Required value was null.")
        googleMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap as Bitmap))
        val marker = map.addMarker(googleMarkerOptions) ?: error("Required value was null.")
        return marker.toIMarker()
    }

    override fun getApplyTransparencyToTiles(): Boolean = false

    /**
     * Same as `addMarkerFromBitmap`, but the icon comes from the drawable resource id and no title
     * is set.
     */
    override fun addMarkerFromResource(markerOptions: MarkerOptions2): MapMarker {
        val googleMarkerOptions = MarkerOptions()
        googleMarkerOptions.alpha(0.9F)
        googleMarkerOptions.position(convertToGoogleLatLng(markerOptions.position))
        val descriptor = BitmapDescriptorFactory.fromResource(markerOptions.iconResId)
        googleMarkerOptions.icon(descriptor)
        val marker = map.addMarker(googleMarkerOptions) ?: error("Required value was null.")
        return marker.toIMarker()
    }

    override fun addTileOverlay(tileOverlayOptions: TileOverlayOptions): TileOverlay2 {
        val googleTileOverlayOptions = com.google.android.gms.maps.model.TileOverlayOptions()
        googleTileOverlayOptions.visible(tileOverlayOptions.isVisible)
        googleTileOverlayOptions.transparency(tileOverlayOptions.transparency)
        // Tiles are either produced on the main thread (the calling thread waits) or directly on the calling thread
        val tileProvider = if (tileOverlayOptions.loadTilesOnMainThread) TileProvider { x, y, z ->
            runBlocking {
                // The tile work runs as a coroutine on the main dispatcher, and `runBlocking`
                // holds the tile-loading thread until `await` returns the finished tile.
                val deferredTile = mainThreadScope.async {
                    // Each tile is declared as 256 by 256 pixels, built from the bytes that the
                    // app's provider returns for tile x, y at zoom z.
                    Tile(256, 256, tileOverlayOptions.tileProvider.getTile(x, y, z))
                }
                deferredTile.await()
            }
        } else TileProvider { x, y, z ->
            Tile(256, 256, tileOverlayOptions.tileProvider.getTile(x, y, z))
        }
        googleTileOverlayOptions.tileProvider(tileProvider)
        val overlay = map.addTileOverlay(googleTileOverlayOptions) ?: error("Required value was null.")
        // The wrapper forwards cache clearing, visibility and removal to the Google overlay
        // created above.
        return object : TileOverlay2 {
            override fun clearTileCache() {
                overlay.clearTileCache()
            }

            override var isVisible: Boolean
                get() = overlay.isVisible
                set(value) {
                    overlay.isVisible = value
                }

            override fun remove() = overlay.remove()
        }
    }

    override fun createMapFragment(containerId: Int) {
        val mapFragment = SupportMapFragment()
        val activity = this.activity as AppCompatActivity
        // The fragment is swapped in by an asynchronous commit, and `loadMapAsync` later reads the
        // stored `mapFragment`, so this call must come first.
        activity.supportFragmentManager.beginTransaction().replace(containerId, mapFragment).commit()
        this.mapFragment = mapFragment
    }

    override fun dispose() {
        if (!this.initialized) return
        // Removing the camera listener stops callbacks that would call `getCameraPosition` on a
        // cleared map.
        map.setOnCameraMoveListener(null)
        this.map.clear()
    }

    override fun getCameraPosition(): TargetWithZoom {
        val position = map.cameraPosition
        // A null target is raised as `java.lang.Error`, not as an exception.
        val target = position.target ?: throw Error("Target null")
        return TargetWithZoom(convertToYoLatLng(target), position.zoom)
    }

    override fun getOnMapReady(): EventDispatcher<Boolean> = this.onMapReady

    override fun getMapProjection(): MapProjection {
        return object : MapProjection {
            override fun fromScreenLocation(point: ScreenPoint): YoLatLng {
                val latLng = map.projection.fromScreenLocation(point.toPoint())
                return convertToYoLatLng(latLng)
            }

            override fun toScreenLocation(latLng: YoLatLng): ScreenPoint {
                val point = map.projection.toScreenLocation(convertToGoogleLatLng(latLng))
                return point.toScreenPoint()
            }
        }
    }

    /**
     * The float zoom limit is truncated, so 20.7 becomes 20.
     */
    override fun getMaxZoom(): Int = map.maxZoomLevel.toInt()

    override fun getMinZoom(): Int = map.minZoomLevel.toInt()

    /**
     * Built lazily, so `map` is not read until the settings are first used.
     */
    private val uiSettings: MapUiSettings by lazy {
        object : MapUiSettings {

            fun getRotateGesturesEnabled(): Boolean = map.uiSettings.isRotateGesturesEnabled

            fun getZoomControlsEnabled(): Boolean = map.uiSettings.isZoomControlsEnabled

            override fun setRotateGesturesEnabled(value: Boolean) {
                map.uiSettings.isRotateGesturesEnabled = value
            }

            override fun setZoomControlsEnabled(value: Boolean) {
                map.uiSettings.isZoomControlsEnabled = value
            }
        }
    }

    override fun getUISettings(): MapUiSettings = uiSettings

    override fun getVisibleRegion(): VisibleRegion2 {
        val googleVisibleRegion = map.projection.visibleRegion
        val latLngBounds = convertToYoLatLngBounds(googleVisibleRegion.latLngBounds)
        val farRight = convertToYoLatLng(googleVisibleRegion.farRight)
        val nearRight = convertToYoLatLng(googleVisibleRegion.nearRight)
        val nearLeft = convertToYoLatLng(googleVisibleRegion.nearLeft)
        val farLeft = convertToYoLatLng(googleVisibleRegion.farLeft)
        return VisibleRegion2(latLngBounds, farRight, nearRight, nearLeft, farLeft)
    }

    /**
     * Only `SUCCESS` counts as available; any other Play services status, such as one asking for
     * an update, returns false.
     */
    override fun isMapServiceAvailable(): Boolean {
        val status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)
        return status == ConnectionResult.SUCCESS
    }

    override fun loadMapAsync() {
        // Everything in this callback runs once the `GoogleMap` exists. The listeners are
        // registered before `initialized` is set and before `onMapReady` fires, so ready handlers
        // see a fully wired map.
        mapFragment.getMapAsync {
            map = it
            map.setOnMapClickListener { latLng -> onMapClickListener?.invoke(convertToYoLatLng(latLng)) }
            // Every click builds a new `IMarker` wrapper, so the same marker never yields the same
            // object twice; compare markers by `getId`. With no listener, false is returned and
            // the SDK's default marker click behaviour runs.
            map.setOnMarkerClickListener { marker ->
                onMarkerClickListener?.invoke(marker.toIMarker()) ?: false
            }
            initialized = true
            onMapReady.dispatch(true)
        }
    }

    override fun loadStyle(styleResId: Int) {
        // The raw resource must hold a JSON map style.
        val style = MapStyleOptions.loadRawResourceStyle(activity, styleResId)
        map.setMapStyle(style)
    }

    override fun moveCamera(target: YoLatLng, zoom: Float, animate: Boolean) {
        val builder = CameraPosition.Builder()
        builder.target(convertToGoogleLatLng(target))
        // A negative zoom leaves the zoom unset
        if (zoom >= 0) {
            builder.zoom(zoom)
        }
        val u = CameraUpdateFactory.newCameraPosition(builder.build())
        if (animate) {
            map.animateCamera(u)
        } else {
            map.moveCamera(u)
        }
    }

    /**
     * Integer form of `moveCamera` that never animates; a negative zoom is handled as in the float
     * version.
     */
    override fun moveCamera(target: YoLatLng, zoom: Int) {
        val builder = CameraPosition.Builder()
        builder.target(convertToGoogleLatLng(target))
        if (zoom >= 0) {
            builder.zoom(zoom.toFloat())
        }
        val u = CameraUpdateFactory.newCameraPosition(builder.build())
        map.moveCamera(u)
    }

    override fun onStart() = Unit

    override fun onStop() = Unit

    override fun setMaxZoom(maxZoom: Int) {
        map.setMaxZoomPreference(maxZoom.toFloat())
    }

    override fun setMinZoom(minZoom: Int) {
        map.setMinZoomPreference(minZoom.toFloat())
    }

    /**
     * Replaces any earlier camera move listener. The callback fires repeatedly while the camera
     * moves, and each call reads a fresh camera position.
     */
    override fun setOnCameraChangeListener(listener: EventListener<TargetWithZoom>?) {
        if (listener == null) {
            map.setOnCameraMoveListener(null)
        } else {
            map.setOnCameraMoveListener {
                listener.onEvent(getCameraPosition())
            }
        }
    }

    override fun getSupportsSettingMinMaxZoom(): Boolean = true

    /**
     * The current Play services status is checked again here, so the dialog shows whatever problem
     * exists right now; request code 11 lets the activity recognise the result.
     */
    override fun showErrorDialog() {
        val status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)
        GoogleApiAvailability.getInstance().showErrorDialogFragment(activity, status, GOOGLE_API_ERROR_DIALOG_REQUEST_CODE)
    }

    /**
     * Dispatched once with true, at the end of the `loadMapAsync` callback.
     */
    private val onMapReady = EventDispatcher<Boolean>()

    companion object {
        // Only latitude and longitude are copied between the two `LatLng` types.
        fun convertToGoogleLatLng(latLng: YoLatLng) = LatLng(latLng.latitude, latLng.longitude)

        fun convertToYoLatLng(latLng: LatLng) = YoLatLng(latLng.latitude, latLng.longitude)

        // The bounds keep the southwest and northeast corners in the same order.
        fun convertToYoLatLngBounds(latLngBounds: LatLngBounds): LatLngBounds2 {
            val southwest = convertToYoLatLng(latLngBounds.southwest)
            val northeast = convertToYoLatLng(latLngBounds.northeast)
            return LatLngBounds2(southwest, northeast)
        }

        const val GOOGLE_API_ERROR_DIALOG_REQUEST_CODE = 11
    }
}

private const val TILE_SIZE = 256

/**
 * Each wrapper reads and writes the live Google marker directly, so visibility changes made
 * through it take effect on the map right away.
 */
private fun Marker.toIMarker(): IMarker {
    return object : IMarker {

        override fun getId(): String = this@toIMarker.id

        override fun isVisible(): Boolean = this@toIMarker.isVisible

        override fun setVisible(visible: Boolean) {
            this@toIMarker.isVisible = visible
        }

        override fun showBubble() {
            this@toIMarker.showInfoWindow()
        }
    }
}

/**
 * Copies the screen x and y coordinates unchanged into an Android `Point` for the projection.
 */
private fun IScreenPoint.toPoint(): Point {
    return Point(screenX, screenY)
}

private fun Point.toScreenPoint(): IScreenPoint {
    return IScreenPoint(x, y)
}
