/*
 * Rewrites stored landscape ids after a migration, using migratedIdMap from old id to new id. It
 * updates each location, then the billing home provider, then the options landscape id, saving
 * each entry it changes. Recents notification and the pending-update flush run once, and only if a
 * location or the home provider changed; an options change alone does not trigger them.
 */
package app.landscape.repository

import app.config.AppRegistry
import app.config2.Log2
import app.location.LocationInfoCollection
import app.math.AppUtil

object LandscapeReferenceUpdater {
    fun updateLandscapeReferences2(migratedIdMap: Map<String, String>) {
        Log2.log("updateLandscapeReferences()")
        AppUtil.flushQueue()

        var locationsUpdated = false

        for (locationId in LocationInfoCollection.getAllIds()) {
            val info = LocationInfoCollection.getByIdOrThrow(locationId)
            val oldLandscapeId = info.getLandscape()

            // Locations whose landscape id is not a key keep it; with a map of "a" to "b", only
            // locations on "a" move to "b".
            if (migratedIdMap.containsKey(oldLandscapeId)) {
                val newLandscapeId = migratedIdMap[oldLandscapeId]
                info.setLandscapeId(newLandscapeId)
                Log2.log(
                    "updateLandscapeReferences: updating landscapeId=$oldLandscapeId, locationId=$locationId"
                )
                info.apply()
                locationsUpdated = true
            }

        }

        val billing = AppRegistry.billing
        val provider = billing.homeProvider
        val currentGeoLandscapeId = provider.landscapeId
        if (migratedIdMap.containsKey(currentGeoLandscapeId)) {
            provider.landscapeId = migratedIdMap[currentGeoLandscapeId]
            Log2.log(
                "updateLandscapeReferences: updating landscapeId=$currentGeoLandscapeId in geolocation"
            )
            provider.save()
            locationsUpdated = true
        }

        if (locationsUpdated) {
            billing.notifyRecentsChanged()
            billing.flushPendingUpdate()
        }

        val currentOptionsLandscapeId = AppRegistry.options.getLandscapeId()

        // Null or empty ids are skipped before the lookup, so the cast below only sees a value
        // found for an existing key.
        if (currentOptionsLandscapeId != null && currentOptionsLandscapeId.isNotEmpty() && migratedIdMap.containsKey(currentOptionsLandscapeId)) {
            val newId = migratedIdMap[currentOptionsLandscapeId] as String
            AppRegistry.options.setLandscapeId(newId)
        }
    }
}
