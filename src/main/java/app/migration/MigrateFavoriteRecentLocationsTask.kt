/*
 * Moves the "favoriteLocations" and "recentLocations" objects out of Options into the "location"
 * database entry. The old Options keys are removed only after the database commit has succeeded.
 */
package app.migration

import app.config2.ErrorReporter
import app.database.AppDatabase
import app.json2.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.json.JsonUtil
import rs.lib.task2.TaskEvent
import rs.lib.task2.ThreadTask
import yo.lib.model.repository.Options

/**
 * Moves "favoriteLocations" and "recentLocations" from Options into the "location" entry.
 */
class MigrateFavoriteRecentLocationsTask: ThreadTask() {

    @Volatile
    private var isCommitted = false

    override fun doNeed(): Boolean {
        val o = Options.read
        val favoriteLocations = JsonUtil.getObject(o.json, "favoriteLocations")
        val recentLocations = JsonUtil.getObject(o.json, "recentLocations")
        // The migration is needed if either object is present.
        return favoriteLocations != null || recentLocations != null
    }

    override fun doRun() {
        val o = Options.read
        val map = mutableMapOf<String, JsonElement>()

        val favoriteLocations = JsonUtil.getObject(o.json, "favoriteLocations")
        if (favoriteLocations != null) {
            val s = JsonUtil.toStringOrNull(favoriteLocations)
            val children = JsonUtils.parseObject(s);
            // Favorite entries are merged at the top level, while recent ones are nested under the
            // "recentLocations" key. For example, favorites {"a":1} and recents {"b":2} give
            // {"a":1,"recentLocations":{"b":2}}.
            map.putAll(children)
        }
        val recentLocations = JsonUtil.getObject(o.json, "recentLocations")
        if (recentLocations != null) {
            val s = JsonUtil.toStringOrNull(recentLocations)
            val children = JsonUtils.parseObject(s);
            JsonUtils.putObject(map, "recentLocations", children)
        }

        val jsonMap = JsonUtils.toJsonString(JsonObject(map))

        val entryFinder = AppDatabase.getInstance().getEntryFinder()
        entryFinder.transaction {
            // On rollback the error is only reported. isCommitted stays false, so the Options data
            // is kept for a later run.
            afterRollback {
                ErrorReporter.report(IllegalStateException("jsonMap transaction error, LocationManager properties were not saved."))
            }

            afterCommit {
                isCommitted = true
            }

            entryFinder.updateEntry("location", jsonMap);
        }
    }

    override fun doFinish(e: TaskEvent) {
        // If the commit did not happen, the Options keys are left untouched.
        if (!isCommitted) {
            return
        }
        val o = Options.write
        // Edits to Options are bracketed by enable/disable, and invalidate is called after the
        // removals.
        o.enableModifications()
        JsonUtil.remove2(o.json, "favoriteLocations")
        JsonUtil.remove2(o.json, "recentLocations")
        o.invalidate()
        o.disableModifications()
    }
}
