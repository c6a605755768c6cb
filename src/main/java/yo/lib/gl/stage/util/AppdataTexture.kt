/*
 * A bitmap texture whose image comes from an appdata server path. Loading is delegated to
 * AppdataTextureDownloadTask, built with the same path and expiration age, and each half-day tick
 * of the stage marks the file as used again in the appdata repository.
 */
package yo.lib.gl.stage.util

import core.AppContext
import render.GlRenderer
import rs.lib.android.pixi.BitmapTexture
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Stage
import yo.lib.model.appdata.AppdataRepository
import yo.lib.model.repository.YoRepository

class AppdataTexture(
    val stage: Stage,
    val serverPath: String,
    filter: Int
) : BitmapTexture(stage.renderer.textureManager, filter) {

    val expirationAgeMs: Long = AppdataRepository.TEXTURE_EXPIRATION_AGE_MS
    private val onHalfDayTick: EventListener<Any?> = object: EventListener<Any?> {
        override fun onEvent(o: Any?) {
            markFileUsage()
        }
    }

    init {
        // The builder receives this texture, so each task it creates writes the loaded bitmap back
        // onto this instance.
        loadTaskBuilder = AppdataTextureDownloadTask.Builder(this, serverPath, expirationAgeMs)
        stage.onHalfDayTick.add(onHalfDayTick)
        this.filter = filter
    }

    override fun doDispose() {
        // Detaches the half-day listener so a disposed texture stops marking usage.
        stage.onHalfDayTick.remove(onHalfDayTick)
    }

    private fun markFileUsage() {
        AppContext.getInstance().getThreadController().post {
            YoRepository.appDataRepository.markFileUsage(serverPath, expirationAgeMs)
        }
    }
}
