/*
 * Builds absolute paths for the app's cache and external storage directories from the context in
 * AppContextHolder.
 */
package app.file

import android.os.Environment
import app.config2.AppContextHolder

object AppPaths {

    @JvmStatic
    val instance: AppPaths
        get() = this

    val cachePath: String
        @JvmName("cachePath") get() = getCachePath()

    fun getCachePath(): String = AppContextHolder.context.cacheDir.absolutePath

    /**
     * Null when the platform reports no external cache directory.
     */
    fun getExternalCachePath(): String? = AppContextHolder.context.externalCacheDir?.absolutePath

    fun getExternalStoragePath(): String = Environment.getExternalStorageDirectory().toString()
}
