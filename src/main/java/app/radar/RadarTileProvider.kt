/*
 * Supplies radar tile bytes to the map for one time moment and data source. Each request first
 * notifies tileListener, then returns the repository's loading placeholder, a cached tile or an
 * empty array when both overlay and provider are hidden, or loads through the repository. After a
 * real load, the tile's derived state is copied into the shared TileStateRegistry, which may
 * reject some transitions.
 */
package app.radar

import tiles.TileProvider2
import app.config2.DebugFlags
import app.log.DebugLog
import app.tile.TileRepository

class RadarTileProvider(
    private val myTileRepository: TileRepository,
    private val myTimeMoment: TimeMoment,
    private val myApi: ForecaLocation,
    private val tileStateRegistry: TileStateRegistry,
    var overlay: RadarOverlayWrapper? = null,
) : TileProvider2 {

    /**
     * Zero-length array returned when no tile data is available.
     */
    private val emptyTile = ByteArray(0)

    var visible: Boolean = true
    var loadMode = LoadMode.ALLOW_ALL
    var tileListener: ((TileParams) -> Unit)? = null
    var errorListener: ((Throwable) -> Unit)? = null

    override fun getTile(x: Int, y: Int, zoom: Int): ByteArray {
        val tileParams = TileParams(x = x, y = y, zoom = zoom, currentTimeMoment = myTimeMoment, api = myApi)
        tileListener?.invoke(tileParams)

        // In this mode every request gets the loading placeholder, and neither the cache nor the
        // registry is touched.
        if (loadMode == LoadMode.LOADING_TILES_ONLY) {
            return myTileRepository.loadingTileData
        }

        val o = overlay
        // A missing overlay counts as visible.
        val overlayVisible = o == null || o.isVisible
        DebugLog.logVerbose(TAG, "getTile: %s for overlay %s", tileParams, o)
        // Loading is skipped only when both overlay and provider are hidden; a cached tile is
        // still served, otherwise needsReset is set so the next show clears the empty tiles.
        if (!overlayVisible && !visible) {
            val cachedTile = myTileRepository.getCachedTile(tileParams)
            if (cachedTile == null) {
                DebugLog.logVerbose(TAG, "getTile: skipping tile load. Overlay is invisible.")
                o?.needsReset = true

                return emptyTile
            } else {
                DebugLog.logVerbose(TAG, "getTile: state=%s", cachedTile.renderState)
                return cachedTile.bytes
            }
        }

        val currentZoom = myTileRepository.currentZoom
        // Tiles at the repository's current zoom are flagged high-res, which toTileState turns
        // into LOADED_HIGH_RES once loaded.
        if (currentZoom == zoom) {
            tileParams.highRes = true
        }

        val cachedTile = myTileRepository.getTile(tileParams)

        // With checkTileData on, missing data throws instead of yielding an empty tile.
        if (DebugFlags.checkTileData && cachedTile == null) {
            throw IllegalStateException("getTile: tile data empty for $tileParams")
        }
        if (cachedTile == null) {
            DebugLog.logTagged(TAG, "getTile: tile data empty")
            return emptyTile
        }

        // Synchronize the TileStateRegistry with the actual tile state
        if (tileStateRegistry.getState(tileParams) != cachedTile.toTileState()) {
            // Only written on a difference; the registry itself may still refuse the change.
            tileStateRegistry.setState(tileParams, cachedTile.toTileState())
        }

        DebugLog.logVerbose(TAG, "getTile: state=%s", cachedTile.renderState)
        return cachedTile.bytes
    }

    enum class LoadMode {
        LOADING_TILES_ONLY,
        ALLOW_ALL,
    }

    companion object {
        private val TAG = "RadarTileProvider"
    }
}
