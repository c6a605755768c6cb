/*
 * Zero-argument function object that creates the GL texture for a flag texture when invoked, doing
 * nothing if that texture is already disposed.
 */
package yo.lib.gl.effects.flag

import kotlin.jvm.internal.Lambda

import rs.lib.android.pixi.GlTexture

internal class FlagTextureUploader(private val flagTexture: GlTexture) : Lambda<Unit>(0), Function0<Unit> {

    override operator fun invoke() {
        uploadTexture()
    }

    fun uploadTexture() {
        if (flagTexture.isDisposed) return
        flagTexture.createGLTexture()
    }
}
