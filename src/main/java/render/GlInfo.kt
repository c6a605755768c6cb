package render

import android.opengl.GLES20

/**
 * Facts about the GL driver, for reports.
 */
object GlInfo {
    /**
     * "vendor, renderer, version" of the current GL context (empty parts where there is none).
     */
    @JvmStatic
    fun getRendererInfo(): String {
        val vendor = GLES20.glGetString(GLES20.GL_VENDOR) ?: ""
        val renderer = GLES20.glGetString(GLES20.GL_RENDERER) ?: ""
        val version = GLES20.glGetString(GLES20.GL_VERSION) ?: ""
        return "$vendor, $renderer, $version"
    }
}
