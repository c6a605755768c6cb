package app.file

import android.os.Environment
import app.config2.AppContextHolder

object AppPaths {

    fun getCachePath(): String = AppContextHolder.context.cacheDir.absolutePath

    /**
     * Null when external storage is unavailable.
     */
    fun getExternalCachePath(): String? = AppContextHolder.context.externalCacheDir?.absolutePath

    fun getExternalStoragePath(): String = Environment.getExternalStorageDirectory().toString()
}
