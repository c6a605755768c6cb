/*
 * Turns typed calls into RemoteViews actions on a view id. Most go through setInt with a method
 * name, while text size and visibility use the dedicated RemoteViews setters. Alpha picks its
 * method name from the API level, and the text size helpers do nothing at API 15 and below.
 */
package app.views

import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

object RemoteViewHelper {
    /**
     * @param value 255 is fully visible, 0 is fully transparent
     */
    @JvmStatic
    fun setAlpha(rv: RemoteViews, viewId: Int, value: Int) {
        // Below API 16 the value goes to a method named setAlpha, and from 16 on to setImageAlpha,
        // so the target view must have the chosen int method.
        if (Build.VERSION.SDK_INT < 16) {
            rv.setInt(viewId, "setAlpha", value)
        } else {
            rv.setInt(viewId, "setImageAlpha", value)
        }
    }

    @JvmStatic
    fun setBackgroundColor(remoteView: RemoteViews, viewId: Int, color: Int) {
        setIntProperty(remoteView, viewId, "setBackgroundColor", color)
    }

    @JvmStatic
    fun setBackgroundResource(rv: RemoteViews, viewId: Int, value: Int) {
        setIntProperty(rv, viewId, "setBackgroundResource", value)
    }

    @JvmStatic
    fun setColorFilter(rv: RemoteViews, viewId: Int, value: Int) {
        setIntProperty(rv, viewId, "setColorFilter", value)
    }

    /**
     * Tints an image view with an opaque colour.
     */
    @JvmStatic
    fun setTint(rv: RemoteViews, viewId: Int, value: Int) {
        // OR with -0x1000000 forces the top byte to 0xFF, so 0x00336699 becomes 0xFF336699 while
        // the RGB part stays.
        setIntProperty(rv, viewId, "setColorFilter", value or -0x1000000)
    }

    @JvmStatic
    private fun setIntProperty(view: RemoteViews, viewId: Int, name: String, value: Int) {
        view.setInt(viewId, name, value)
    }

    @JvmStatic
    fun setTextSizePx(rv: RemoteViews, viewId: Int, value: Int) {
        // On API 15 and below nothing is recorded, so the layout's own size stays.
        if (Build.VERSION.SDK_INT > 15) rv.setTextViewTextSize(
            viewId,
            TypedValue.COMPLEX_UNIT_PX,
            value.toFloat()
        )
    }

    @JvmStatic
    fun setTextSizeDp(rv: RemoteViews, viewId: Int, value: Int) {
        if (Build.VERSION.SDK_INT > 15) rv.setTextViewTextSize(
            viewId,
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat()
        )
    }

    @JvmStatic
    fun setViewVisible(remoteViews: RemoteViews, viewId: Int, visible: Boolean) {
        // false maps to GONE, so the hidden view also gives up its layout space.
        remoteViews.setViewVisibility(viewId, if (visible) View.VISIBLE else View.GONE)
    }
}
