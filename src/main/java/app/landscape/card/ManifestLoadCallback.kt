/*
 * Handles the end of a manifest load: on success it looks up the info by landscape id, stores it
 * on the item only if none is set, reloads the cover and pushes the info to the cover view model.
 * On success or failure, the fragment's task reference is cleared.
 */
package app.landscape.card

import rs.lib.mp.event.Event
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection

internal class ManifestLoadCallback(
    private val task: LandscapeManifestLoadTask,
    private val fragment: LandscapeCardFragment
) : (Event) -> Unit {
    override fun invoke(event: Event) {
        if (task.isSuccess) {
            val landscapeId = fragment.landscapeItem.landscapeId
            val info = LandscapeInfoCollection.get(landscapeId)
            if (info != null) {
                if (fragment.landscapeItem.landscapeInfo == null) {
                    fragment.landscapeItem.landscapeInfo = info
                }
                fragment.reloadCover()
                fragment.coverViewModel.updateLandscapeInfo(info)
            }
        }
        fragment.setManifestLoadTask(null)
    }
}
