/*
 * Manages one OpenGL framebuffer object with up to four color attachments, and must be called on a
 * thread with a current GL context. The constructor saves the current framebuffer binding and
 * viewport, then generates and binds its own framebuffer, so it starts out bound. bind saves the
 * state again, binds this framebuffer, optionally re-attaches the textures, and sets the viewport
 * to the buffer size; stop restores the saved framebuffer binding and viewport. Textures created
 * by createAttachment go into both the textures and buffers arrays, and only the buffers entries
 * are resized by moveTo and disposed by release.
 */
package render2

import android.opengl.GLES20
import android.opengl.GLES20.*
import app.config2.Log2
import app.gl.GlWrapper
import rs.lib.android.pixi.GlTexture
import rs.lib.mp.pixi.AbstractRenderer
import rs.lib.mp.pixi.Texture
import app.ui2.KickListener

class FrameBuffer(private val renderer: AbstractRenderer, private var width: Int, private var height: Int) : KickListener {
    /**
     * Slot n maps to GL_COLOR_ATTACHMENT0 + n, so valid indexes are 0 to 3.
     */
    private val attachmentCount = 4
    private val framebufferId = IntArray(1)
    /**
     * Holds what is attached to each slot; buffers holds the textures this object created and
     * therefore owns.
     */
    private val textures = arrayOfNulls<Texture>(attachmentCount)
    private val buffers = arrayOfNulls<Texture>(attachmentCount)
    /**
     * Filled by glGetIntegerv in init and bind, and read back by stop.
     */
    private var savedViewport = intArrayOf(0, 0, 0, 0)
    private var savedFramebuffer = IntArray(1)
    /**
     * Controls whether stop restores the viewport and whether clear does anything.
     */
    private var bound = false

    init {
        // State is captured before binding, so stop can return to whatever was bound before.
        glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, savedFramebuffer, 0)
        glGetIntegerv(GLES20.GL_VIEWPORT, savedViewport, 0)
        glGenFramebuffers(1, framebufferId, 0)
        glBindFramebuffer(GL_FRAMEBUFFER, framebufferId[0])
        bound = true
    }

    /**
     * Rebinds without re-attaching textures.
     */
    override fun reset() {
        bind(false)
    }

    override fun playSound(from: String) {
        // This checks whichever framebuffer is bound at the moment; an incomplete status is only
        // logged and never throws.
        val framebufferStatus = glCheckFramebufferStatus(GL_FRAMEBUFFER)
        if (framebufferStatus != GL_FRAMEBUFFER_COMPLETE) {
            var str = ""
            when (framebufferStatus) {
                GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT                            ->
                    str = "OpenGL framebuffer: incomplete attachment\n"
                GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS                            ->
                    str = "OpenGL framebuffer: incomplete dimensions\n"
                GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT                    ->
                    str = "OpenGL framebuffer: incomplete missing attachment\n"
                GL_FRAMEBUFFER_UNSUPPORTED                                      ->
                    str = "OpenGL framebuffer: unsupported"
                else                                                            ->
                    str = "OpenGL framebuffer: unknown error id:0x" + Integer.toHexString(framebufferStatus) + "\n"
            }
            Log2.log("ERROR: $str")
        }
    }

    override fun attachSprite(index: Int, texture: Texture, bufferToMemoryEnabled: Boolean) {
        // On a size mismatch, the slot is left unchanged and only an error is logged.
        if (texture.width == width && texture.height == height) {
            textures[index] = texture
            // When false, the texture is only recorded; GL attaches it on a later bind(true).
            // Index 1 attaches to GL_COLOR_ATTACHMENT0 + 1.
            if (bufferToMemoryEnabled) {
                texture.check()
                glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0 + index, GL_TEXTURE_2D, texture.id, 0)
            }
            return
        }
        Log2.log("ERROR: Wrong texture size = " + texture.width + "x" + texture.height + ". Requires " + width + "x" + height)
    }

    override fun moveTo(width: Int, height: Int) {
        if (width == this.width && height == this.height) return
        this.width = width
        this.height = height
        // A zero size is logged but still stored.
        if(width == 0 || height == 0) {
            Log2.log("ERROR: Wrong framebuffer size " + this.width + "x" + this.height)
        }
        // Each side is clamped on its own; with a budget of 2048, 4096x1024 becomes 2048x1024, so
        // the aspect ratio is not kept.
        if(Math.max(this.width, this.height) > renderer.budget) {
            Log2.log("ERROR: FrameBuffer::resize() size is greater than maximum size (" + this.width + "x" + this.height + ") maximum:%i")
            this.width = Math.min(this.width, renderer.budget)
            this.height = Math.min(this.height, renderer.budget)
        }
        // With no attachments, only the stored size changes and GL is not touched.
        var exist = 0
        for (n in 0 until attachmentCount) {
            if (textures[n] != null) exist++
        }
        if (exist == 0) return

        // The buffer is bound while the owned textures are resized, then checked for completeness
        // and unbound again.
        reset()
        for (buffer in buffers) {
            buffer?.resize(this.width, this.height)
        }
        playSound("FrameBuffer.resize")
        stop()
        GlWrapper.checkGlError("FrameBuffer.resize")
    }

    override fun stop() {
        // The saved framebuffer binding is restored even when the viewport is not.
        if(bound) {
            glViewport(savedViewport[0], savedViewport[1], savedViewport[2], savedViewport[3])
        }
        glBindFramebuffer(GL_FRAMEBUFFER, savedFramebuffer[0])
        bound = false
    }

    fun bind(linkTextures: Boolean) {
        bound = true

        // Saving on every bind means stop returns to the state in effect just before this bind.
        glGetIntegerv(GLES20.GL_VIEWPORT, savedViewport, 0)
        glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, savedFramebuffer, 0)
        glBindFramebuffer(GL_FRAMEBUFFER, framebufferId[0])
        val texture0 = textures[0]
        // Linking needs slot 0 and stops at the first empty slot; with slots 0, 1 and 3 filled,
        // only 0 and 1 are attached.
        if (linkTextures && texture0 != null) {
            var i = 0
            while (i < attachmentCount) {
                val texture = textures[i] ?: break
                glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0 + i, GL_TEXTURE_2D, texture.id, 0)
                i++
            }
        }
        glViewport(0, 0, width, height)
    }

    fun clear() {
        // Only the color buffer is cleared, and only while bound.
        if(!bound) return
        glClear(GL_COLOR_BUFFER_BIT)
    }

    fun createAttachment(index: Int, minFilter: Int, magFilter: Int, wrapMode: Int) {
        // No texture is created while either side is zero.
        if (width == 0 || height == 0) {
            Log2.log("ERROR: Wrong attachment size = " + width + "x" + height)
            return
        }
        // The texture previously in this slot is disposed before the new one replaces it.
        textures[index]?.dispose()
        // The new texture matches the current size, so the size check in attachSprite passes and
        // it is attached at once.
        val glTexture = GlTexture(renderer.textureManager, width, height, minFilter, magFilter, wrapMode)
        buffers[index] = glTexture
        attachSprite(index, glTexture, true)
    }

    fun getTexture(attachment: Int): Texture? {
        return textures[attachment]
    }

    /**
     * Returns the backing array itself, so writes through it change this FrameBuffer.
     */
    fun getTextures(): Array<Texture?> {
        return textures
    }

    fun getBuffers(): Array<Texture?> {
        return buffers
    }

    /**
     * Swaps the slot entries in both arrays, for example swap(0, 1); the GL attachments change
     * only on the next bind(true).
     */
    fun swap(a: Int, b: Int) {
        var t = textures[b]
        getTextures()[b] = getTextures()[a]
        textures[a] = t
        t = buffers[b]
        getBuffers()[b] = getBuffers()[a]
        buffers[a] = t
    }

    /**
     * Only the owned textures in buffers are disposed; the id is zeroed after the framebuffer is
     * deleted.
     */
    override fun release() {
        for (buffer in buffers) {
            buffer?.dispose()
        }
        glDeleteFramebuffers(1, framebufferId, 0)
        framebufferId[0] = 0
    }
}
