/*
 * Keeps contentAdded in step with forecast flag 1 of the context's day, calling addContent or
 * removeContent only when that flag's state changes.
 */
package app.landscape.content

import app.landscape4.LandscapeDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * Landscape part whose content is added or removed when the context properties change.
 */
class ConditionalContentPart : LandscapePart() {
    private var contentAdded = false

    private fun updateContent() {

        val isEnabled = context.momentDay.hasForecastFlag(1)
        // Returning early when nothing changed means repeated context events never add or remove
        // content twice.
        if (contentAdded == isEnabled) {
            return
        }

        contentAdded = isEnabled
        if (isEnabled) {
            addContent()
        } else {
            removeContent()
        }
    }

    private fun addContent() {
    }

    private fun removeContent() {
    }

    override fun doAttach() {
        updateContent()
    }

    /**
     * Resetting the flag here lets the next attach add the content again.
     */
    override fun doDetach() {
        if (contentAdded) {
            contentAdded = false
            removeContent()
        }
    }

    override fun doLandscapeContextChange(delta: LandscapeDelta) {
        // Only full or day deltas can change the flag, so other deltas are ignored.
        if (!delta.all && !delta.dayChanged) return
        updateContent()
    }
}
