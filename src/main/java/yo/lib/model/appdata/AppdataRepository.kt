/*
 * Records expiration times for appdata files. markFileUsage turns an age into an absolute GMT
 * time, formats it as a string, and inserts the path with that string on a background ThreadTask
 * without waiting for it.
 */
package yo.lib.model.appdata

import app.database.AppDatabase
import rs.lib.task2.ThreadTask
import app.datetime.TimeUtils

class AppdataRepository {
    fun markFileUsage(filePath: String, ageMs: Long) {
        setFileExpirationGmt(filePath, TimeUtils.nowGmt() + ageMs)
    }

    fun setFileExpirationGmt(filePath: String, expirationTime: Long) {
        val gmtString = TimeUtils.formatGmt(expirationTime) ?: throw IllegalStateException("gmtString is null")
        InsertTask(filePath, gmtString).start()
    }

    private class InsertTask(private val filePath: String, private val expirationGmt: String) : ThreadTask() {
        override fun doRun() {
            AppDatabase.getInstance().appdataFileDao().insert(filePath, expirationGmt)
        }
    }

    companion object {
        @JvmField
        var TEXTURE_EXPIRATION_AGE_MS = 1000L * 60 * 60 * 24 * 7
        @JvmField
        var LANDSCAPE_EXPIRATION_AGE_MS = 1000L * 60 * 60 * 24 * 7
    }
}
