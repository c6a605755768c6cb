package app.tile

import app.config2.Dispatcher
import app.context.ForecaRequestFactory
import app.context.RequestDispatcher
import app.image.TileImageUtils
import app.log.DebugLog
import app.radar.TileParams
import app.state2.ForecaDataRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.weather.radar.foreca.model.CapabilitiesData

/**
 * Manages radar tile loading, caching, and retrieval.
 */
class TileRepository(
    myRequestManager: RequestDispatcher,
    myRequestFactory: ForecaRequestFactory,
) {
    private val requestManager = myRequestManager
    private val requestFactory = myRequestFactory

    val baseZoom = 4

    // zoom level the map shows now; tiles of this zoom are requested at high resolution
    var currentZoom = baseZoom

    private var tileScaler: TileScaler = ZoomTileScaler()

    //tile cache
    private var tileCache: TileCache = DefaultTileCache
    private val scope = CoroutineScope(Dispatchers.Main)

    //maintain an index of tiles for which are not yet here
    private val waitingTiles = PendingTileIndex() //TODO change this to use a pending params index as well
    private val tileHierarchy = PendingTileIndex()

    var loadingTileData = byteArrayOf()
    private var errorTileData = byteArrayOf()
    private var capabilities: CapabilitiesData? = null
    //listener for tile callbacks
    private var listener: TileListener? = null
    private val pendingRequests = HashMap<String, ForecaDataRequest>()

    init {
        requestManager.listener = object : RequestDispatcher.RequestListener {
            override fun onRequestReady(request: ForecaDataRequest) {
                scope.launch {
                    DebugLog.logDebug(TAG, "onDownloadFinished: %s", request.params)
                    handleDownloaded(request)
                    //now check if any waiting requests were satisfied
                    updateWaitingBiggerZoomRequestsTileData(request)
                    updateWaitingSmallerZoomRequestsTileData(request)

                    // The key is dropped only after both passes, so a downloadTile for the same
                    // tile while they run returns early instead of resubmitting.
                    pendingRequests.remove(keyFor(request.params))
                }
            }
        }
    }


    private fun storeTile(tile: TileData) {
        //cache downloaded tiles so we do not have to process them again
        tileCache.put(tile)
    }

    private fun handleDownloaded(request: ForecaDataRequest) {
        val isSuccessful = request.isSuccessful
        val tileData = request.data
        val params = request.params

        var tile: TileData?
        //we have data now, notify anyone nearby
        params.highRes = true
        tile = getCachedTile(params)
        // A failed download never replaces an already loaded cached tile with the error tile. Only
        // that tile's capabilities are refreshed.
        if (isSuccessful || tile == null || !tile.isLoaded()) {
            tile = createTile(isSuccessful, tileData, params)
        } else {
            tile.capabilities = capabilities
        }
        listener?.onTileReady(tile)
    }


    private suspend fun updateWaitingBiggerZoomRequestsTileData(request: ForecaDataRequest) {
        val isSuccessful = request.isSuccessful
        val tileData = request.data
        val params = request.params

        val waitingTiles = waitingTiles.childrenOf(params) //TODO this is not thread safe
        if (waitingTiles == null || waitingTiles.isEmpty()) {
            return
        }

        withContext(Dispatchers.Default) {
            DebugLog.logDebug(
                TAG,
                "updateWaitingBiggerZoomRequestsTileData: %s, processing awaiting requests %d",
                request.params,
                waitingTiles.size
            )
            var isGeneratingLogPrinted = false
            var generatedTiles = 0
            for (awaitingTile in waitingTiles) {
                // Each waiting tile defaults to an error tile, so it gets a callback even when the
                // parent download failed or came back empty.
                var tile = createTile(false, null, awaitingTile)
                if (isSuccessful && tileData?.isNotEmpty() == true) {
                    if (!isGeneratingLogPrinted) {
                        DebugLog.logDebug(
                            TAG,
                            "updateWaitingBiggerZoomRequestsTileData: generating tile for: %s",
                            awaitingTile
                        )
                        isGeneratingLogPrinted = true
                    }
                    // The inner checkNotNull relies on handleDownloaded having just cached the
                    // parent under params.
                    tile = checkNotNull(tileScaler.scaleTile(awaitingTile, checkNotNull(tileCache.get(params))))
                    removeTile(awaitingTile)
                    storeTile(tile)
                    generatedTiles++
                }
                listener?.onTileReady(tile)
            }
            DebugLog.logDebug(
                TAG,
                "updateWaitingBiggerZoomRequestsTileData: %s, processing awaiting requests finished. Generated tiles %d",
                request.params,
                generatedTiles
            )
        }

        // The entries are dropped after every child has been answered, whether cropped or errored.
        this.waitingTiles.remove(params) //TODO find a way to avoid removing here..
    }

    private fun updateWaitingSmallerZoomRequestsTileData(request: ForecaDataRequest) {
        val params = request.params

        // This returns unless the download was a min-zoom child queued by downloadTile.
        val parentParams = tileHierarchy.parentOf(params) ?: return
        val awaitingTiles = tileHierarchy.childrenOf(parentParams) ?: return

        var isLoading = false
        awaitingTiles.forEach { paramsi ->
            val tilei = getCachedTile(paramsi)
            // forEach is inline, so this return leaves the whole function: if any sibling is
            // missing or failed, no parent tile is built or reported.
            if (tilei == null || tilei.hasError()) return //we failed to load
            // While any sibling is still loading, createTile gets success=false and the parent is
            // stored in the error state with errorTileData. The merge runs only once every sibling
            // has arrived.
            isLoading = isLoading || tilei.isLoading()
        }

        DebugLog.logVerbose(
            TAG,
            "updateWaitingSmallerZoomRequestsTileData: loaded all subtiles for %s",
            parentParams
        )
        var data: ByteArray? = null
        if (!isLoading) {
            DebugLog.logDebug(
                TAG,
                "updateWaitingSmallerZoomRequestsTileData: creating tile %s",
                parentParams
            )
            val tiles =
                getTilesAtMinZoom(parentParams).map { checkNotNull(tileCache.get(it)) }
            data = TileImageUtils.mergeTiles(tiles)
        }
        val tile = createTile(!isLoading, data, parentParams)
        //mark the parent
        parentParams.highRes = true
        listener?.onTileReady(tile)

        //clean up hierarchy
        tileHierarchy.remove(parentParams)

    }

    private fun isTileReady(params: TileParams): Boolean {
        val tile = tileCache.get(params)
        // A cached low-res tile never satisfies a high-res request. A high-res cached tile
        // satisfies either kind.
        return tile != null && tile.isLoaded() && (tile.params.highRes || params.highRes == tile.params.highRes)
    }


    private fun isZoomSupported(params: TileParams): Boolean {
        // With no capabilities yet, every zoom counts as supported. With no extent for this api,
        // every zoom counts as unsupported.
        val caps = capabilities ?: return true
        val minZoom = caps.getImageData(params.api.code)?.extent?.minZoom ?: return false
        return minZoom <= params.zoom
    }

    private fun getTilesAtMinZoom(params: TileParams): List<TileParams> {

        //as we can't find the tile lets try get it from higher res
        val minZoom = checkNotNull(checkNotNull(checkNotNull(capabilities).getImageData(params.api.code)).extent).minZoom
        return ZoomTileScaler.listChildren(params, minZoom)
    }

    private fun generateTile(params: TileParams, baseParams: TileParams): TileData {
        //at this point we do not have any high res tile for this location
        var cachedParentTile = checkNotNull(tileCache.get(baseParams))
        var tile: TileData
        if (cachedParentTile.isLoaded()) {
            DebugLog.logDebug(TAG, "getTile: generating tile for: %s", params)

            tile = checkNotNull(tileScaler.scaleTile(params, cachedParentTile))
        } else {
            // This error tile is not stored by getTile, which stores only loaded tiles.
            tile = TileData(params, TileRenderState.STATE_ERROR, errorTileData)
        }
        return tile
    }

    private fun getBaseZoomParent(params: TileParams): TileParams {
        //mark this parent as the tile base zoom parts
        val baseZoomParent = tileScaler.getParentParams(params, baseZoom)
        // The ancestor is fetched at full resolution, not cropped.
        baseZoomParent.highRes = true
        return baseZoomParent
    }

    private fun createTile(
        success: Boolean,
        tileData: ByteArray?,
        params: TileParams
    ): TileData {
        // Success requires non-null data. Every created tile goes into the cache, replacing any
        // entry for params.
        val data = if (success) checkNotNull(tileData) else errorTileData
        val tile = TileData(params, data)

        if (success) {
            tile.capabilities = capabilities
            tile.state = TileRenderState.STATE_LOADED
        } else {
            tile.state = TileRenderState.STATE_ERROR
        }

        tileCache.put(tile)
        return tile
    }

    private fun buildFromHigherResTiles(params: TileParams): TileData? {
        val tiles =
            getTilesAtMinZoom(params).map { tileCache.get(it)?.takeIf { it.isLoaded() && !it.isLoading() } ?: return null }
        val data = TileImageUtils.mergeTiles(tiles)
        DebugLog.logVerbose(TAG, "getHigherResTileData: creating tile %s", params)
        return TileData(params, data)
    }


    private fun downloadTile(params: TileParams) {
        //download data
        val paramsToDownload = if (!params.highRes && params.zoom > baseZoom) {
            listener?.onTileLoading(params)
            val paramsi = getBaseZoomParent(params)
            this.waitingTiles.add(paramsi, params)
            paramsi
        } else {
            params
        }

        if (pendingRequests.containsKey(keyFor(paramsToDownload))) {
            // do nothing paramsToDownload is in progress
            return
        }

        val paramsToDownloadList = mutableListOf(paramsToDownload)

        //its not loaded but we can still return what we want from higher res tiles
        //but if it not loaded and we do not have it its recursive to fetch it
        if (!isZoomSupported(params)) {
            paramsToDownloadList.clear()

            listener?.onTileLoading(params)
            //TODO check if we really need list children.
            // The solution may just be to generate for this zoom
            val paramsToGenerate = getTilesAtMinZoom(params).map { it.also { it.highRes = true } }
            for (paramsi in paramsToGenerate) {
                val tilei = tileCache.get(paramsi)
                if ((tilei == null || !tilei.isLoaded()) && !pendingRequests.containsKey(keyFor(paramsi))) {
                    paramsToDownloadList.add(paramsi)
                    tileHierarchy.add(params, paramsi)
                }
            }
        }

        for (paramsi in paramsToDownloadList) {
            DebugLog.logDebug(TAG, "downloadTile: %s", paramsi)
            listener?.onTileLoading(paramsi)
            val request = requestFactory.createForecaRequest(paramsi)
            pendingRequests[keyFor(paramsi)] = request
            requestManager.submitAndRun(request)

        }

    }


    private fun getOrLoadTile(params: TileParams): TileData {

        downloadTile(params)

        //at this point we have (possibly loading) a tile for the correct zoom
        val tile = tileCache.get(params)
        // Downloads run asynchronously, so a loading or absent entry is replaced by a loading
        // placeholder.
        if (tile != null && !tile.isLoading()) {
            return tile
        }

        //first assign an provisional data until the data comes
        val tiled = TileData(params, TileRenderState.STATE_LOADING, loadingTileData)

        storeTile(tiled)
        return tiled
    }

    /**
     * @param params Tile coordinates to render
     * @return TileData for specified coordinates
     */

    fun getTile(params: TileParams): TileData? {
        //First see if we have cached version
        if (isTileReady(params)) {
            return tileCache.get(params)
        }


        //check if any of the parents are already loaded for this one
        var parentParams = findLoadedAncestor(params)

        //check if we are already loading data for this tile.
        var tile = tileCache.get(params)
        // A tile already loading with no loaded ancestor is returned as-is, so no second download
        // is issued.
        if (tile != null && tile.isLoading() && parentParams == null) {
            return tile
        }


        // True means a download is needed. With a loaded ancestor and a non-high-res request, a
        // crop is returned without downloading.
        var isZoomGuarded = parentParams == null || params.highRes

        //zoom not supported, try the higher zoom tiles
        if (!isZoomSupported(params)) {
            //build it from the higher zoom tiles
            tile = buildFromHigherResTiles(params)
            isZoomGuarded = tile == null
            if (tile != null) {
                // Marking params high-res skips the ancestor-crop branch below.
                params.highRes = true
                storeTile(tile)
            }
        }

        //check if we actually have this parent data
        if (parentParams != null && !params.highRes) {
            //make this parent the latest version we have for this params
            //so we can build reuse it for this tile

            tile = generateTile(params, parentParams)

            //save the generated version
            if (tile.isLoaded()) {
                storeTile(tile)
            }
        }

        return if (isZoomGuarded) {
            getOrLoadTile(params)
        } else {
            tile //we already have a (temporary) version
        }

    }


    private fun findLoadedAncestor(params: TileParams?): TileParams? {
        if (params == null) return null
        if (params.zoom <= baseZoom) return null

        // Ancestors are checked nearest first, down to baseZoom - 1 inclusive. For example, zoom 7
        // with baseZoom 4 checks zooms 6, 5, 4 and 3.
        for (zoom in params.zoom - 1 downTo baseZoom - 1) {
            val parent = tileScaler.getParentParams(params, zoom)
            val tile = tileCache.get(parent)
            if (tile != null && tile.isLoaded()) {
                return parent
            }
        }

        return null
    }


    fun notifyIfReady(params: TileParams, listener: TileListener) {

        val tileData = getTile(params)

        if (tileData == null) return

        // Placeholders and tiles whose highRes differs from the request are not reported here.
        // They arrive through the listener later.
        if (tileData.isLoaded() && params.highRes == tileData.params.highRes) {
            listener.onTileReady(tileData)
        }
    }

    fun removeTile(tileParams: TileParams) {
        tileCache.remove(tileParams)
    }

    fun reset() {
        // Cleared keys let later calls resubmit the same tiles.
        pendingRequests.clear()
        this.listener = null
        requestManager.listener = null
    }

    companion object {
        private const val TAG = "YoRadar::TileRepository"

        private fun keyFor(params: TileParams): String {
            // The key holds x, y, zoom, timeMoment and api. Requests differing just in highRes
            // share one pending entry.
            return params.x.toString() + "_" + params.y + "_" + params.zoom + "_" + params.timeMoment + "_" + params.api.code
        }
    }


    fun getCapabilities(): CapabilitiesData? {
        return capabilities
    }

    fun setCapabilities(capabilities: CapabilitiesData?) {
        this.capabilities = capabilities
    }

    fun setErrorTileData(errorTileData: ByteArray) {
        this.errorTileData = errorTileData
    }

    fun setListener(listener: TileListener?) {
        this.listener = listener
    }

    fun getCachedTile(params: TileParams): TileData? {
        return tileCache.get(params)
    }


}
