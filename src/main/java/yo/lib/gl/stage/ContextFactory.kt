/*
 * Implements GLSurfaceView's context factory to ask EGL for OpenGL ES 2 contexts, and logs the EGL
 * error code when creating or destroying a context fails.
 */
package yo.lib.gl.stage

import android.opengl.EGL14
import android.opengl.GLSurfaceView
import app.config2.Log2
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay

/**
 * Creates OpenGL ES 2 contexts for the landscape surface.
 */
class ContextFactory : GLSurfaceView.EGLContextFactory {
    override fun createContext(egl: EGL10, display: EGLDisplay, eglConfig: EGLConfig): EGLContext {
        // EGL reads the attributes as key and value pairs ending at EGL_NONE. Here the one pair
        // asks for client version 2.
        val attributes = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE)
        val context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attributes)
        if (context == null || context == EGL10.EGL_NO_CONTEXT) {
            Log2.i("ContextFactory.createContext(), failed, error=" + egl.eglGetError())
        }
        // After a failure, the null or EGL_NO_CONTEXT value is logged and then returned to the
        // caller unchanged.
        return context
    }

    override fun destroyContext(egl: EGL10, display: EGLDisplay, context: EGLContext) {
        if (!egl.eglDestroyContext(display, context)) {
            Log2.i("ContextFactory.destroyContext(), failed, error=" + egl.eglGetError())
        }
    }
}
