package app.obrorio

import android.annotation.SuppressLint
import android.content.Context
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import yo.lib.gl.stage.YoGLSurfaceView

/**
 * The GL surface of the sky editor preview: a landscape stage drawn over the photo being edited.
 * Listeners of [surfaceCreated] set up the stage once the GL surface exists.
 */
@SuppressLint("ViewConstructor")
class ObroRioGlView(context: Context?) : YoGLSurfaceView(checkNotNull(context)) {
    val surfaceCreated: Signal<Event>
        get() = onSurfaceCreated

    /** The preview needs no setup of its own when the surface is created; listeners do it. */
    override fun doGlSurfaceCreated() {
    }
}
