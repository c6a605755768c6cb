/*
 * Wraps one tile overlay, tracking which tiles are still loading and whether its tile cache must
 * be cleared. onTileLoading and onTileLoaded keep a map of pending tiles and flip the observable
 * loaded flag, which must be false exactly while that map is non-empty. validate checks this after
 * every change. A tile finishing after the overlay has been shown marks needsReset, and the next
 * show clears the cache.
 */
package app.radar

import overlay.TileOverlay2
import app.log.DebugLog
import rs.lib.mp.event.ObservableValue

class RadarOverlayWrapper(
    private val id: String,
    private val tileOverlay: TileOverlay2,
    loaded: Boolean,
) {

    /**
     * Starts true, then init replaces it with the constructor's loaded argument.
     */
    val loaded = ObservableValue(true);
    private val loadingTileMap = HashMap<String, TileParams>()
    var shown = false
        private set
    var needsReset = false;

    init {
        this.loaded.value = loaded
    }

    fun hide() {
        DebugLog.logVerbose(TAG, "hide: $id")
        setOverlayVisible(false)
    }

    fun show() {
        // Read before anything changes; the reset below runs even when the overlay was already
        // visible.
        val needsReset = this.needsReset
        val visible = isVisible
        DebugLog.logVerbose(TAG, "show: " + id + " visible=" + visible + ", needsReset=" + needsReset)
        if (!visible) {
            setOverlayVisible(true)
            // shown is only ever set true here, so it stays true after hide.
            shown = true
        }
        if (needsReset) {
            reset()
        }
    }

    val isVisible: Boolean
        get() = tileOverlay.isVisible

    private fun setOverlayVisible(value: Boolean) {
        tileOverlay.isVisible = value
    }

    fun hasLoadingTiles(): Boolean = !loadingTileMap.isEmpty()

    fun reset() {
        DebugLog.logVerbose(TAG, "reset: $id")
        tileOverlay.clearTileCache()
        needsReset = false
    }

    fun remove() {
        tileOverlay.remove()
    }

    fun onTileLoading(params: TileParams) {
        // Keyed by x_y_zoom, so tile 3,5 at zoom 7 becomes "3_5_7", and the same tile at another
        // time moment replaces the earlier entry.
        loadingTileMap[toId(params)] = params
        if (loaded.value) {
            DebugLog.logVerbose(TAG, "setTileLoading: %s. Overlay loading ...", params.timeMoment)
        }
        loaded.value = false

        validate()
    }

    fun onTileLoaded(tileParams: TileParams) {
        // Captured before removal, so it is true whenever any tile was pending, including the one
        // just removed.
        val loading = !loadingTileMap.isEmpty()
        loadingTileMap.remove(toId(tileParams))
        if (loadingTileMap.isEmpty() && !loaded.value) {
            loaded.value = true
            DebugLog.logVerbose(TAG, "setTileLoaded: %s. All tiles loaded", tileParams.timeMoment)
        }

        if (shown && loading) {
            needsReset = true
        }

        validate()
    }

    private fun validate() {
        // Together the two checks require loaded to be true exactly when no tile is loading; any
        // other combination throws.
        if (!(loaded.value || !loadingTileMap.isEmpty())) throw IllegalStateException("Validation failed for $id")
        if (!(!loaded.value || loadingTileMap.isEmpty())) throw IllegalStateException("Validation failed for $id")
    }

    override fun toString(): String {
        return "loaded=" + loaded.value +
                ",shown=" + shown +
                ",visible=" + isVisible +
                ",loadingTileMap=" + loadingTileMap
    }

    companion object {
        private val TAG = "YoRadar::TileOverlayWrapper"

        fun toId(tileParams: TileParams): String {
            return tileParams.x.toString() + "_" + tileParams.y + "_" + tileParams.zoom
        }
    }
}
