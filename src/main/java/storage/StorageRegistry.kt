package storage

import app.request.PermissionChecker
import app.storage.AppGlobals
import app.storage2.LandscapeStorage

/**
 * The landscape storage set up at start and the permission checker that guards it.
 */
object StorageRegistry {

    val isInitialized: Boolean
        get() = AppGlobals.initialized

    val storageBackend: PermissionChecker
        get() = AppGlobals.storageBackend

    val landscapeStorage: LandscapeStorage
        get() = AppGlobals.landscapeStorage
}
