/*
 * A GL surface view on the app's context whose surface-created hook does nothing.
 */
package app.landscape7

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.os.Build
import app.main.AppBase
import yo.lib.gl.stage.YoGLSurfaceView

@SuppressLint("ViewConstructor")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class AppGlSurfaceView(app: AppBase) : YoGLSurfaceView(app.context) {
    override fun doGlSurfaceCreated() {
    }
}
