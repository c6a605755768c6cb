/*
 * Copies each entry of the Options "locations/location" array into the database entry registry,
 * keyed by its normalized server id. Afterwards it deletes the whole "locations" object from
 * Options on the main dispatcher.
 */
package app.migration

import app.config2.Dispatcher
import app.database.AppDatabase
import app.file.ExecuteTask
import app.location.LocationIds2
import app.location.LocationRepository
import rs.lib.json.JsonUtil
import yo.lib.model.repository.Options

class MigrateLocationsTask(locationRepository: LocationRepository) : ExecuteTask<Any?>() {

    override fun doNeed(): Boolean {
        val options = yo.lib.model.repository.Options.read
        return JsonUtil.getArray(options.json, "locations/location") != null
    }

    override fun doRun() {
        loadLocationsIntoRepository()
        // done() is called only here, so the task completes after the Options removal has run on
        // the main dispatcher.
        Dispatcher.main().execute {
            val o = Options.write
            o.enableModifications()
            JsonUtil.remove2(o.json, "locations")
            o.invalidate()
            o.disableModifications()
            done()
        }
    }

    private fun loadLocationsIntoRepository() {
        val o = Options.read
        // doNeed ensures the array exists. If it is absent, checkNotNull throws
        // IllegalStateException.
        val array = checkNotNull(JsonUtil.getArray(o.json, "locations/location"))
        val list: MutableList<LocationRepository.LocationInfoParcel> = ArrayList()
        var i = 0
        val n = array.length()
        while (i < n) {
            val json = array.getJSONObject(i)
            val server = JsonUtil.getObjectOrCreate(json, "server", false)
            val locationId = LocationIds2.normalizeIdOrNull(JsonUtil.getString(server, "id"))
            // Entries whose server id normalizes to null are skipped, yet the whole "locations"
            // object is still removed afterwards.
            if (locationId != null) {
                val childJsonOutput = JsonUtil.toStringOrNull(json)
                list.add(LocationRepository.LocationInfoParcel(locationId, childJsonOutput))
            }
            i++
        }
        val registry = AppDatabase.getInstance().getEntryRegistry()
        // All parcels are written inside one registry transaction.
        registry.transaction {
            for (parcel in list) {
                registry.rename(parcel.id, parcel.json)
            }
        }
    }
}
