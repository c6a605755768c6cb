/*
 * Routes OpenGL ES 2.0 work for the renderer through one object: thin forwards to GLES20 calls for
 * shaders, programs, textures, uniforms and clearing, plus getters for the GL constants those
 * calls need. Every GLES20 call acts on the EGL context current on the calling thread, so callers
 * must run on the GL thread with a context bound. checkGlError and isContextAvailable report a
 * missing context and pending GL errors, setBlendMode maps the renderer's blend codes onto GL
 * blend state, and createRenderTarget hands back a FrameBuffer for offscreen drawing.
 */
package app.gl

import android.opengl.EGL14
import android.opengl.GLES20
import android.opengl.GLU
import android.os.Build
import app.config2.Log2
import app.ui2.KickListener
import render2.FrameBuffer
import rs.lib.mp.pixi.AbstractRenderer

object GlWrapper {
    /**
     * Returns the object itself, for callers that reach it through an instance property.
     */
    val instance: GlWrapper
        get() = this


    fun activeTexture(activeTexture: Int) {
        GLES20.glActiveTexture(activeTexture)
    }

    fun attachShader(program: Int, shader: Int) {
        GLES20.glAttachShader(program, shader)
    }

    fun bindAttribLocation(program: Int, index: Int, name: String) {
        GLES20.glBindAttribLocation(program, index, name)
    }

    fun bindTexture(target: Int, texture: Int) {
        GLES20.glBindTexture(target, texture)
    }

    fun clear(mask: Int) {
        GLES20.glClear(mask)
    }

    fun clearColor(red: Float, green: Float, blue: Float, alpha: Float) {
        GLES20.glClearColor(red, green, blue, alpha)
    }

    @JvmStatic
    fun checkGlError(text: String) {
        if (Build.VERSION.SDK_INT >= 17) {
            val eglContext = EGL14.eglGetCurrentContext()
            if (eglContext == EGL14.EGL_NO_CONTEXT) {
                Log2.warn("$text No EGL context")
            }
        }
        // glGetError returns one recorded error and clears it, so each call here reports at most
        // one error and consumes it before later checks.
        val error = GLES20.glGetError()
        if (error != 0) {
            val errstr = glErrorString(error)
            Log2.warn("$text, glError $errstr")
        }
    }

    /**
     * Builds the numeric code, followed by GLU's description in quotes when GLU returns a
     * non-empty one, so codes GLU cannot describe still log as a bare number.
     */
    private fun glErrorString(error: Int): String {
        val errstr0 = error.toString()
        val errstr2 = GLU.gluErrorString(error)
        return if (errstr2 == null || "" == errstr2) errstr0 else errstr0 + " \"" + errstr2 + "\""
    }

    fun compileShader(shader: Int) {
        GLES20.glCompileShader(shader)
    }

    fun createProgram(): Int {
        return GLES20.glCreateProgram()
    }

    fun createShader(type: Int): Int {
        return GLES20.glCreateShader(type)
    }

    fun deleteProgram(program: Int) {
        GLES20.glDeleteProgram(program)
    }

    fun deleteShader(shader: Int) {
        GLES20.glDeleteShader(shader)
    }

    fun generateMipmap(target: Int) {
        GLES20.glGenerateMipmap(target)
    }

    fun getProgramInfoLog(program: Int): String {
        return GLES20.glGetProgramInfoLog(program)
    }

    fun getProgramiv(program: Int, pname: Int, params: IntArray, offset: Int) {
        GLES20.glGetProgramiv(program, pname, params, offset)
    }

    fun getShaderInfoLog(shader: Int): String {
        return GLES20.glGetShaderInfoLog(shader)
    }

    fun getShaderiv(shader: Int, pname: Int, params: IntArray, offset: Int) {
        GLES20.glGetShaderiv(shader, pname, params, offset)
    }

    fun getUniformLocation(program: Int, name: String): Int {
        return GLES20.glGetUniformLocation(program, name)
    }

    fun linkProgram(program: Int) {
        GLES20.glLinkProgram(program)
    }

    fun shaderSource(shader: Int, source: String) {
        GLES20.glShaderSource(shader, source)
    }

    fun uniform1f(location: Int, x: Float) {
        GLES20.glUniform1f(location, x)
    }

    fun uniform1i(location: Int, x: Int) {
        GLES20.glUniform1i(location, x)
    }

    fun uniform2fv(location: Int, count: Int, v: FloatArray, offset: Int) {
        GLES20.glUniform2fv(location, count, v, offset)
    }

    fun uniform3fv(location: Int, count: Int, v: FloatArray, offset: Int) {
        GLES20.glUniform3fv(location, count, v, offset)
    }

    fun uniform4fv(location: Int, count: Int, v: FloatArray, offset: Int) {
        GLES20.glUniform4fv(location, count, v, offset)
    }

    fun uniformMatrix2fv(location: Int, count: Int, transpose: Boolean, value: FloatArray, offset: Int) {
        GLES20.glUniformMatrix2fv(location, count, transpose, value, offset)
    }

    fun uniformMatrix4fv(location: Int, count: Int, transpose: Boolean, value: FloatArray, offset: Int) {
        GLES20.glUniformMatrix4fv(location, count, transpose, value, offset)
    }

    fun useProgram(program: Int) {
        GLES20.glUseProgram(program)
    }

    val colorBufferBit: Int
        get() = GLES20.GL_COLOR_BUFFER_BIT

    val depthBufferBit: Int
        get() = GLES20.GL_DEPTH_BUFFER_BIT

    val compileStatus: Int
        get() = GLES20.GL_COMPILE_STATUS

    val fragmentShaderType: Int
        get() = GLES20.GL_FRAGMENT_SHADER

    val linkStatus: Int
        get() = GLES20.GL_LINK_STATUS

    val texture0Unit: Int
        get() = GLES20.GL_TEXTURE0

    val texture2dTarget: Int
        get() = GLES20.GL_TEXTURE_2D

    val oneConstant: Int
        get() = GLES20.GL_ONE

    val unsignedByteType: Int
        get() = GLES20.GL_UNSIGNED_BYTE

    val vertexShaderType: Int
        get() = GLES20.GL_VERTEX_SHADER

    /**
     * On API 17 and up checks the calling thread for a current EGL context; older versions lack
     * EGL14, so the renderer's paused flag is used as the sign instead.
     */
    fun isContextAvailable(renderer: AbstractRenderer): Boolean {
        if (Build.VERSION.SDK_INT >= 17) {
            val eglContext = EGL14.eglGetCurrentContext()
            return eglContext != EGL14.EGL_NO_CONTEXT
        } else {
            return !renderer.paused
        }
    }

    /**
     * Any code other than 3, 2 or 0 falls through and leaves GL blend state as it was; the
     * enabling cases set glBlendFunc every time, since an earlier mode may have changed it.
     */
    fun setBlendMode(blendMode: Int) {
        when (blendMode) {
            // blending off
            3 -> GLES20.glDisable(GLES20.GL_BLEND)
            // additive blending
            2 -> {
                GLES20.glEnable(GLES20.GL_BLEND)
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE)
            }
            // alpha blending
            0 -> {
                GLES20.glEnable(GLES20.GL_BLEND)
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            }
        }
    }

    /**
     * The framebuffer is returned as a KickListener, so callers see only that interface; its size
     * is fixed by width and height at creation.
     */
    fun createRenderTarget(renderer: AbstractRenderer, width: Int, height: Int): KickListener {
        return FrameBuffer(renderer, width, height)
    }
}
