/*
 * Rewrites the station ids of locations whose current provider is "aeris" into the "PWS_"/"MID_"
 * form. It then flushes the changes and records a migration flag in GeneralOptions so the fix is
 * marked as done.
 */
package app.migration

import app.config2.Log2
import app.core.HostController
import app.location.LocationInfoCollection
import app.log.Log
import app.settings2.GeneralOptions
import rs.lib.task2.Task2

/**
 * Strips the "pws:" prefix from Aeris station ids and adds a missing "PWS_" prefix.
 */
class FixAerisStationPrefixesTask : Task2() {

    override fun doStart() {
        Log.i("FixAerisStationPrefixesTask.doStart()")
        val locationManager = HostController.getInstance().model.locationManager
        val map = LocationInfoCollection.getInfoMap()

        for (entry in map.entries) {
            val info = entry.value
            val stationInfo = info.getStationInfo()
            // Locations without station info are skipped entirely and are not applied.
            if (stationInfo != null) {
                val providerId: String? = info.getProviderId("current")
                Log2.i("station, id=${stationInfo.getId()}, location=${info.getName()}, provider=$providerId")
                if ("aeris" == providerId) {
                    var id = stationInfo.getId()
                    var dirty = false
                    if (id != null && id.startsWith("pws:")) {
                        Log2.i("aeris \"pws:\" prefix stripped.")
                        dirty = true
                        // Drops the four characters "pws:", e.g. "pws:K123" becomes "K123", which
                        // the next check turns into "PWS_K123".
                        id = id.substring(4)
                    }
                    if (id != null) {
                        // This is a case-sensitive prefix test. Ids that already start with "PWS_"
                        // or "MID_" are left unchanged.
                        if (id.indexOf("PWS_") != 0 && id.indexOf("MID_") != 0) {
                            Log2.i("aeris \"pws_\" prefix missing. Adding the prefix to StationInfo.id")
                            dirty = true
                            id = "PWS_" + id
                        }
                    }
                    if (dirty) {
                        Log2.i("updating StationInfo.id with id=${id}")
                        stationInfo.setId(id)
                        // The delta is marked only when the id really changed, so flushDeltas
                        // below writes just the altered stations.
                        info.getDelta().setStationInfoChanged(true)
                    }
                }
                // Runs for every location that has station info, including non-aeris ones.
                info.apply()
            }
        }

        LocationInfoCollection.flushDeltas()
        locationManager.flushPendingUpdate()

        // Set only after both flushes, and done() is called last.
        GeneralOptions.setBoolean("fix_aeris_station_prefixes_migrated_2", true)

        done()
    }

}
