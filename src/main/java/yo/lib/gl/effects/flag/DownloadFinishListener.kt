package yo.lib.gl.effects.flag

import rs.lib.android.pixi.GlTexture
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.BaseTextureTask

/**
 * When a flag texture download finishes, shows the new flag on the part if the part is attached
 * and the download succeeded (a load replaced by a newer one is cancelled). A flag already shown
 * is replaced, and the part's country becomes the downloaded one.
 */
internal class DownloadFinishListener(
    private val task: BaseTextureTask,
    private val part: FlagPart,
    private val countryCode: String
) : EventListener<Event> {
    override fun onEvent(e: Event?) {
        if (task.isCancelled || !task.isSuccess) return
        if (!part.isAttached || part.isDisposed) return
        part.flagCountryCode = countryCode
        if (part.flag != null) {
            part.removeFlag()
        }
        part.addFlag(task.getTexture() as GlTexture)
    }
}
