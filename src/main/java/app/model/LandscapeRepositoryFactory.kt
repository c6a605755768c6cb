/*
 * Chooses the document-based repository when StorageRegistry is initialized, and the file-based
 * one otherwise. Both are pinned, and the debug flag goes to auto-refresh or to showing hidden
 * items.
 */
package app.model

import app.config2.DebugFlags
import storage.StorageRegistry

object LandscapeRepositoryFactory {
    
    fun createRepository(categoryId: String): ItemSource {
        
        return if (StorageRegistry.isInitialized) {
            DocumentsLandscapeRepository(categoryId).apply {
                setPinned(true)
                setAutoRefresh(DebugFlags.showSkyTags)
            }
        } else {
            FileLandscapeRepository(categoryId).apply {
                setPinned(true)
                setShowHidden(DebugFlags.showSkyTags)
            }
        }
        
    }
    
}
