package provider

import app.config2.Log2
import app.file.AppPaths
import rs.lib.task2.ThreadTask
import java.io.File

/**
 * Deletes weather cache files that have not been written for longer than a forecast is kept
 * (5 days); user_weather.json is kept.
 */
class WeatherCachePurgeTask : ThreadTask() {

    override fun doRun() {
        val dir = File(AppPaths.getCachePath() + "/weather")
        val files = dir.listFiles() ?: return
        val now = System.currentTimeMillis()
        var count = 0
        for (file in files) {
            if (isCancelled) return
            if (!file.isFile || file.name == "user_weather.json") continue
            if (now - file.lastModified() < MAX_AGE_MS) continue
            if (file.delete()) count++
        }
        Log2.info("WeatherCachePurgeTask", "purged $count files")
    }

    companion object {
        private const val MAX_AGE_MS = 5 * 24 * 60 * 60 * 1000L
    }
}
