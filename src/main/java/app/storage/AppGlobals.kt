/*
 * Holds process-wide objects shared across the app. Each lateinit member must be assigned before
 * its first read, or access throws UninitializedPropertyAccessException. storageBackend starts out
 * as a DefaultStorageBackend.
 */
package app.storage

import android.annotation.SuppressLint
import app.request.PermissionChecker
import app.storage2.LandscapeStorage
import screens.ViewFactory
import app.storage.DefaultStorageBackend

object AppGlobals {
    lateinit var mapFactory: ViewFactory
    lateinit var fileProviderAuthority: String
    @JvmField
    var initialized: Boolean = false
    @JvmField
    var storageBackend: PermissionChecker = DefaultStorageBackend()

    @SuppressLint("StaticFieldLeak")
    lateinit var landscapeStorage: LandscapeStorage
    lateinit var options: StorageOptions
}
