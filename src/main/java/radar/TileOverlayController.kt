/*
 * Shows precipitation radar frames over a map, one tile overlay for each frame time. retryLoad
 * submits a capabilities request, and its result is handled on the main looper. That handler
 * builds the sorted list of moments, creates a hidden overlay per moment and shows the one marked
 * as now. All overlays draw their tiles from one shared repository, whose listener updates the
 * overlay of the tile's moment and fires the progress and tile events. The play loop also runs on
 * the main looper: it steps currentMoment through the moments by showing one overlay and hiding
 * the one before. The disposed flag makes every later callback a no-op.
 */
package radar

import android.os.Handler
import android.os.Looper
import app.config2.Log2
import app.context.ForecaRequestFactory
import app.context.RequestDispatcher
import app.log.DebugLog
import app.map2.LatLng
import app.map2.LatLngBounds2
import app.map2.MapView
import app.map2.TargetWithZoom
import app.radar.ForecaLocation
import app.radar.OverlayController
import app.radar.RadarOverlayWrapper
import app.radar.RadarTileProvider
import app.radar.StateTileParams
import app.radar.TileParams
import app.radar.TileStateRegistry
import app.radar.TimeMoment
import app.state2.StatefulTask
import app.tile.DefaultTileCache
import app.tile.TileData
import app.tile.TileListener
import app.tile.TileRenderState
import app.tile.TileRepository
import app.tiles.TileMath
import overlay.TileOverlayOptions
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.weather.radar.foreca.model.CapabilitiesData
import tile.cache.CachingTileProvider
import tiles.TileProvider2

/**
 * Radar frames over the map: loads the server capabilities, makes one tile overlay per frame time
 * moment, shows the current one, plays the loop and reports loading to the radar screen.
 */
class TileOverlayController(
    private val map: MapView,
    private val locationCategory: LocationCategory,
    private val apiVersion: Int,
    private val requestFactory: ForecaRequestFactory,
) : OverlayController {

    /**
     * Holds the flag that toggleDebugTiles flips; while it is true, a debug overlay is on the map.
     */
    class DebugOptions {
        @JvmField
        var showTileDebug = false
    }

    @JvmField
    val debugOptions = DebugOptions()

    /** Index of the frame shown while playing. */
    @JvmField
    val timeIndexEvent = EventDispatcher<Int>()

    /** The timeline is built anew (before a load). */
    @JvmField
    val timelineResetEvent = EventDispatcher<Any?>()

    /** Loading of the shown frame moved on. */
    @JvmField
    val progressEvent = EventDispatcher<Any?>()

    /**
     * Fired when the capabilities request ends inactive or with no value, or when no frame time
     * could be parsed.
     */
    @JvmField
    val loadingErrorEvent = EventDispatcher<Any?>()

    /** Carries the provider name. */
    @JvmField
    val loadingStartedEvent = EventDispatcher<String>()

    /**
     * Fired after a successful load, just before loadedEvent.
     */
    @JvmField
    val loadingFinishedEvent = EventDispatcher<Any?>()

    /** Frames are known (and again whenever the shown frame has all its tiles). */
    @JvmField
    val loadedEvent = EventDispatcher<Any?>()

    /**
     * Carries the TileParams of a tile that arrived without error, for any frame that has an
     * overlay.
     */
    val tileUpdateEvent = EventDispatcher<Any?>()
    /**
     * Carries the TileParams of a tile that came back as an error.
     */
    val tileErrorEvent = EventDispatcher<Any?>()

    /**
     * Bound to the main looper; both the play loop and the capabilities result run through it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val requestDispatcher = RequestDispatcher()
    /**
     * One repository serves every frame's provider; its currentZoom follows the camera's
     * whole-number zoom.
     */
    private val repository = TileRepository(requestDispatcher, requestFactory)
    private val tileStateRegistry = TileStateRegistry()
    /**
     * Keyed by moment in the order of moments; tiles find their overlay through
     * tile.params.timeMoment.
     */
    private val overlays = LinkedHashMap<TimeMoment, RadarOverlayWrapper>()
    private val providers = ArrayList<RadarTileProvider>()
    private var debugOverlay: RadarOverlayWrapper? = null
    private val debugTileProvider = CachingTileProvider()

    /**
     * Sorted by epochMillis; after a build that yields frames, exactly one of them is marked
     * isNow.
     */
    private val moments = ArrayList<TimeMoment>()
    override val timeMoments: List<TimeMoment>
        get() = moments

    private var currentMoment: TimeMoment? = null
    private var zoomListener: ((Int) -> Unit)? = null
    /**
     * Stays -1 until a camera zoom is known; getTileAt returns null while it is negative.
     */
    private var currentZoom = -1
    private var playing = false
    private var seeking = false
    private var disposed = false
    /**
     * True from retryLoad until the callback of that request; while true, a second retryLoad does
     * nothing.
     */
    private var loading = false
    /**
     * Compared by identity in onCapabilitiesLoaded, so a callback from any other request, or one
     * arriving after dispose cleared this field, is ignored.
     */
    private var capabilitiesRequest: StatefulTask<Any?>? = null

    val provider: ProviderType
        get() = ProviderType.FORECA

    /**
     * True while the loop plays or the user drags the seek control.
     */
    val isSeekable: Boolean
        get() = playing || seeking

    /**
     * Reads the size of DefaultTileCache, a shared object, not a count kept by this controller.
     */
    val tileCount: Int
        get() = DefaultTileCache.size

    val requestCount: Int
        get() = requestDispatcher.getCount()

    /**
     * A tile whose moment has no overlay, for example after removeOverlays, is dropped.
     */
    private val tileListener = object : TileListener {
        override fun onTileReady(tile: TileData) {
            if (disposed) return
            val wrapper = overlays[tile.params.timeMoment] ?: return
            wrapper.onTileLoaded(tile.params)
            if (tile.isError) {
                tileErrorEvent.dispatch(tile.params)
            } else {
                tileUpdateEvent.dispatch(tile.params)
            }
            // The map pulls tiles; a visible frame is redrawn once its new tiles are all here.
            if (wrapper.isVisible && !wrapper.hasLoadingTiles()) {
                wrapper.reset()
            }
            // Only tiles of the shown frame move the progress on.
            if (tile.params.timeMoment == currentMoment) {
                progressEvent.dispatch(null)
            }
        }

        override fun onTileLoading(params: TileParams) {
            if (disposed) return
            overlays[params.timeMoment]?.onTileLoading(params)
        }
    }

    /**
     * The zoom is truncated, so 7.8 counts as 7; the repository and zoomListener hear only of
     * whole-number changes.
     */
    private val cameraListener = EventListener<TargetWithZoom> { position ->
        val zoom = position.zoom.toInt()
        if (zoom != currentZoom) {
            currentZoom = zoom
            repository.currentZoom = zoom
            zoomListener?.invoke(zoom)
        }
    }

    /**
     * Each run shows the next moment and schedules the next run. With 5 moments and the current at
     * index 4, (4 + 1) % 5 gives 0, so the loop wraps; with no current moment it starts at 0.
     * After the last frame the next run waits 1500 ms, after any other frame 500 ms.
     */
    private val playRunnable = object : Runnable {
        override fun run() {
            if (!playing || disposed || moments.isEmpty()) return
            val current = currentMoment
            val index = if (current == null) 0 else (moments.indexOf(current) + 1) % moments.size
            // A frame still loading holds the loop until its tiles are here.
            val next = moments[index]
            val wrapper = overlays[next]
            // The wait applies only when a frame is already shown; the first frame is shown at
            // once, and so is a moment that has no overlay.
            if (wrapper != null && !wrapper.loaded.value && current != null) {
                handler.postDelayed(this, FRAME_DELAY_MS)
                return
            }
            showMoment(next)
            timeIndexEvent.dispatch(index)
            handler.postDelayed(this, if (index == moments.size - 1) LAST_FRAME_DELAY_MS else FRAME_DELAY_MS)
        }
    }

    /**
     * The listeners are attached first; reading the camera can throw, and then the zoom stays -1
     * until the first camera change.
     */
    init {
        repository.setListener(tileListener)
        map.setOnCameraChangeListener(cameraListener)
        try {
            val zoom = map.cameraPosition.zoom.toInt()
            currentZoom = zoom
            repository.currentZoom = zoom
        } catch (e: Throwable) {
            // the camera is not known before the map is ready
        }
    }

    fun setZoomListener(listener: ((Int) -> Unit)?) {
        zoomListener = listener
    }

    /** Error tiles show the normal icon. */
    fun setNormalIcon(bytes: ByteArray) {
        repository.setErrorTileData(bytes)
    }

    /** Tiles still loading show the highlight (busy) icon. */
    fun setHighlightIcon(bytes: ByteArray) {
        repository.loadingTileData = bytes
    }

    /**
     * Loads the capabilities again and rebuilds the frames.
     */
    fun retryLoad() {
        // Pausing first keeps the loop from stepping over moments that are about to be rebuilt.
        if (disposed || loading) return
        loading = true
        pause()
        timelineResetEvent.dispatch(null)
        loadingStartedEvent.dispatch(provider.name)
        val request = requestFactory.createCapabilitiesRequest()
        capabilitiesRequest = request
        // The result is handled through handler.post, so it runs on the main looper where the play
        // loop and overlays are handled.
        request.changedSignal.addOnce(EventListener {
            handler.post { onCapabilitiesLoaded(request) }
        })
        requestDispatcher.submit(request)
    }

    private fun onCapabilitiesLoaded(request: StatefulTask<Any?>) {
        if (disposed || request !== capabilitiesRequest) return
        loading = false
        capabilitiesRequest = null
        val capabilities = request.value as CapabilitiesData?
        if (!request.isActive || capabilities == null) {
            loadingErrorEvent.dispatch(null)
            return
        }
        // The repository gets the capabilities before the overlays are created, so their
        // providers' tile requests can use them.
        repository.setCapabilities(capabilities)
        buildMoments(capabilities)
        if (moments.isEmpty()) {
            loadingErrorEvent.dispatch(null)
            return
        }
        // The largest positive maxZoom among the image extents: extents 7, none and 9 give 9; with
        // none, the map's max zoom is left unchanged.
        val maxZoom = capabilities.images.mapNotNull { it.extent?.maxZoom }.filter { it > 0 }.maxOrNull()
        if (maxZoom != null && map.supportsSettingMinMaxZoom) {
            map.maxZoom = maxZoom
        }
        createOverlays()
        val now = moments.firstOrNull { it.isNow } ?: moments.last()
        showMoment(now)
        loadingFinishedEvent.dispatch(null)
        loadedEvent.dispatch(null)
    }

    /** Observed frames up to now, then forecast frames. */
    private fun layers(): List<ForecaLocation> {
        // The order matters: buildMoments keeps the first layer's moment for a time that both
        // layers list.
        return listOf(ForecaLocation.FORECA_PRECIP_OBSERVATION, ForecaLocation.FORECA_PRECIP_FORECAST)
    }

    /**
     * Example: observation times 10:00 and 10:15, forecast times 10:15 and 10:30 give three
     * moments, with 10:15 from observation. If the server now is 10:20, 10:15 becomes isNow; if
     * every frame is later than now, the first frame does. Where both layers give a parseable now,
     * the later layer's value is used.
     */
    private fun buildMoments(capabilities: CapabilitiesData) {
        moments.clear()
        val byTime = LinkedHashMap<Long, TimeMoment>()
        var serverNow: Long? = null
        for (layer in layers()) {
            val image = capabilities.getImageData(layer.code) ?: continue
            for (time in image.times) {
                val millis = parseTime(time) ?: continue
                // The same time in two layers is taken from the first (observation) layer.
                if (!byTime.containsKey(millis)) {
                    byTime[millis] = TimeMoment(millis, layer)
                }
            }
            val now = image.now?.let { parseTime(it) }
            if (now != null) serverNow = now
        }
        val sorted = byTime.values.sortedBy { it.epochMillis }
        if (sorted.isEmpty()) return
        val nowMillis = serverNow ?: System.currentTimeMillis()
        // The frame that counts as now: the server's, or the latest frame not after the clock.
        val nowMoment = sorted.lastOrNull { it.epochMillis <= nowMillis } ?: sorted.first()
        nowMoment.isNow = true
        moments.addAll(sorted)
    }

    /**
     * Reads an ISO-8601 instant; a time that fails to parse is logged and skipped.
     */
    private fun parseTime(value: String): Long? {
        return try {
            java.time.Instant.parse(value).toEpochMilli()
        } catch (e: Exception) {
            Log2.error(e)
            null
        }
    }

    /**
     * Each provider's visible flag starts as whether the map loads tiles for invisible overlays.
     * Each overlay starts hidden, and its loaded callback fires loadedEvent only while its moment
     * is the one shown.
     */
    private fun createOverlays() {
        removeOverlays()
        val loadInvisible = map.isInvisibleOverlayTileLoadAllowed
        for (moment in moments) {
            val provider = RadarTileProvider(repository, moment, moment.api, tileStateRegistry)
            provider.visible = loadInvisible
            val options = TileOverlayOptions(provider)
            options.isVisible = false
            options.loadTilesOnMainThread = true
            val overlay = map.addTileOverlay(options)
            val wrapper = RadarOverlayWrapper(moment.label, overlay, true)
            provider.overlay = wrapper
            providers.add(provider)
            overlays[moment] = wrapper
            wrapper.loaded.addCallback { loaded: Boolean ->
                if (loaded && moment == currentMoment) {
                    loadedEvent.dispatch(null)
                }
            }
        }
    }

    /**
     * The moments list is left as it is; only the overlays and providers are dropped.
     */
    private fun removeOverlays() {
        for (wrapper in overlays.values) {
            wrapper.remove()
        }
        overlays.clear()
        providers.clear()
    }

    /**
     * Showing the new overlay before hiding the old one leaves a frame on the map in between.
     */
    private fun showMoment(moment: TimeMoment) {
        val previous = currentMoment
        currentMoment = moment
        overlays[moment]?.show()
        if (previous != null && previous != moment) {
            overlays[previous]?.hide()
        }
    }

    fun setCurrentTime(moment: TimeMoment) {
        if (moment == currentMoment) return
        showMoment(moment)
    }

    /**
     * The first run is posted at once, with no delay.
     */
    fun play() {
        if (playing || moments.isEmpty()) return
        playing = true
        handler.post(playRunnable)
    }

    fun pause() {
        playing = false
        handler.removeCallbacks(playRunnable)
    }

    /**
     * Playing stops, but isSeekable stays true through seeking until endSeek; endSeek does not
     * restart the loop.
     */
    fun beginSeek() {
        seeking = true
        pause()
    }

    fun endSeek() {
        seeking = false
    }

    fun suspend() {
        pause()
    }

    /**
     * The tile under [latLng] at the current zoom and frame with its state, or null when the point
     * is outside [mapBounds] or nothing is shown.
     */
    fun getTileAt(latLng: LatLng, mapBounds: LatLngBounds2): StateTileParams? {
        // The tile's state is STATE_DEFAULT when the repository has no cached tile for it.
        val moment = currentMoment ?: return null
        if (currentZoom < 0 || !mapBounds.contains(latLng)) return null
        val x = TileMath.longitudeToTileX(latLng.longitude, currentZoom)
        val y = TileMath.latitudeToTileY(latLng.latitude, currentZoom)
        val params = TileParams(x, y, currentZoom, moment, moment.api)
        val tile = repository.getCachedTile(params)
        return StateTileParams(params, tile?.state ?: TileRenderState.STATE_DEFAULT)
    }

    /** A tapped (failed) tile is dropped and fetched again. */
    fun onTileTapped(tile: StateTileParams) {
        DebugLog.logDebug(TAG, "onTileTapped: %s", tile)
        // Resetting the overlay makes the map ask for the tile again, and the repository then
        // fetches it anew.
        repository.removeTile(tile)
        overlays[tile.timeMoment]?.reset()
    }

    fun resetTiles() {
        // Clears the shared cache, then resets every overlay so each one requests its tiles again.
        DefaultTileCache.clear()
        for (wrapper in overlays.values) {
            wrapper.reset()
        }
    }

    fun toggleDebugTiles() {
        debugOptions.showTileDebug = !debugOptions.showTileDebug
        if (debugOptions.showTileDebug) {
            val options = TileOverlayOptions(object : TileProvider2 {
                override fun getTile(x: Int, y: Int, zoom: Int): ByteArray? = debugTileProvider.getTile(x, y, zoom)
            })
            // The debug overlay draws from debugTileProvider; hiding it clears that provider.
            debugOverlay = RadarOverlayWrapper("debug", map.addTileOverlay(options), true)
        } else {
            debugOverlay?.remove()
            debugOverlay = null
            debugTileProvider.clear()
        }
    }

    fun zoomIn() {
        zoomBy(1)
    }

    fun zoomOut() {
        zoomBy(-1)
    }

    /**
     * Keeps the camera target and changes the zoom by delta.
     */
    private fun zoomBy(delta: Int) {
        val position = map.cameraPosition
        map.moveCamera(position.target, position.zoom + delta, true)
    }

    fun dump() {
        Log2.d("$TAG: api=$apiVersion, category=$locationCategory, moments=${moments.size}, current=$currentMoment, zoom=$currentZoom, playing=$playing, " +
                "tiles=$tileCount, requests=$requestCount")
        for ((moment, wrapper) in overlays) {
            Log2.d("$TAG: $moment -> $wrapper")
        }
    }

    /**
     * Safe to call twice. With capabilitiesRequest cleared, a pending capabilities callback
     * returns early. Listeners are removed only from loadedEvent and timeIndexEvent.
     */
    fun dispose() {
        if (disposed) return
        disposed = true
        pause()
        capabilitiesRequest = null
        map.setOnCameraChangeListener(null)
        removeOverlays()
        debugOverlay?.remove()
        debugOverlay = null
        repository.reset()
        loadedEvent.removeAll()
        timeIndexEvent.removeAll()
    }

    companion object {
        private const val TAG = "YoRadar::TileOverlayController"
        /**
         * The last frame stays up three times as long as the others before the loop wraps.
         */
        private const val FRAME_DELAY_MS = 500L
        private const val LAST_FRAME_DELAY_MS = 1500L
    }
}
