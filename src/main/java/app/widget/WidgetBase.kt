/*
 * Holds the controller a widget part draws for and turns the public start, stop and update calls
 * into the subclass hooks; start also sets the started flag, and the text helpers take the text
 * color from the controller's weather settings.
 */
package app.widget

import android.widget.RemoteViews
import yo.widget.WidgetController

/**
 * Base of a widget part that draws into the [RemoteViews] of its [WidgetController].
 */
abstract class WidgetBase(host: WidgetController) {
    @JvmField
    protected var controller: WidgetController

    protected abstract fun onStart()

    protected abstract fun onStop()

    protected abstract fun onUpdate(views: RemoteViews?)

    @JvmField
    protected var started = false

    init {
        controller = host
    }

    fun start() {
        started = true
        onStart()
    }

    fun stop() {
        onStop()
    }

    fun update(views: RemoteViews?) {
        onUpdate(views)
    }

    protected fun applyTextColor(remoteViews: RemoteViews, viewId: Int) {
        // OR-ing with -0x1000000 forces the alpha byte to 0xFF, so 0x00FF0000 becomes opaque
        // 0xFFFF0000.
        remoteViews.setTextColor(viewId, (controller.weatherSettings.textColor) or -0x1000000)
    }

    protected fun setText(remoteViews: RemoteViews, viewId: Int, text: String?) {
        remoteViews.setTextViewText(viewId, text)
        applyTextColor(remoteViews, viewId)
    }


}
