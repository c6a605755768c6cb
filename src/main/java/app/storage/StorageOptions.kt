/*
 * Declares the key-value settings store used as the type of AppGlobals.options. The key names it
 * works with are kept in the companion object.
 */
package app.storage

import android.net.Uri

abstract class StorageOptions {
    abstract fun putString(key: String, value: String?)
    abstract fun getUri(key: String): Uri?
    abstract fun getBoolean(key: String, defaultValue: Boolean): Boolean
    abstract fun remove(key: String?)
    abstract fun putBoolean(key: String, value: Boolean)

    companion object {
        const val landscapeMovedKey = "landscape_moved_to_storage"
        val windowFolderKey: String = "storageYoWindowFolder"
    }
}
