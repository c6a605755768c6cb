/*
 * Records which parts of one location changed between two apply() calls: everything, server data,
 * landscape or station. LocationInfo sets the flags and LocationInfoCollection batches the deltas
 * for listeners.
 */
package app.location

class LocationInfoDelta (
    val id: String
) {
    /**
     * Landscapes listed as changed; reading through changedItems also sets the landscape flag.
     */
    private val landscapeItems: MutableList<Location2.Landscape> = ArrayList()

    @JvmField
    var all = false
    private var server = false
    private var landscape = false
    private var stationInfo = false

    /**
     * Only the landscape changed, nothing the weather depends on.
     */
    fun isLandscapeOnly(): Boolean = landscape && !all && !server && !stationInfo

    fun isLandscape(): Boolean {
        return landscape
    }

    /**
     * Landscapes that are new or changed; adding to it marks the landscape as changed.
     */
    val changedItems: MutableList<Location2.Landscape>
        get() {
            // Set on every read, even when nothing is added afterwards.
            landscape = true
            return landscapeItems
        }

    /**
     * Reads the list without marking the landscape as changed.
     */
    fun getLandscapeItems(): MutableList<Location2.Landscape> {
        return landscapeItems
    }

    fun setServer(server: Boolean) {
        this.server = server
    }

    fun setStationInfoChanged(stationInfo: Boolean) {
        this.stationInfo = stationInfo
    }

    override fun toString(): String {
        var result = "id=$id"
        if (all) result += ", all"
        if (server) result += ", server"
        if (landscape) result += ", landscape"
        if (stationInfo) result += ", stationInfo"
        if(landscapeItems.size != 0) {
            result += ", landscapeItems..." + "\n"
            for(item: Location2.Landscape in landscapeItems) {
                result += "${item.shortId}/version=${item.version}/${item.name}" + "\n"
            }
        }
        return result
    }
}
