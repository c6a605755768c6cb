/*
 * Holds the minimum and maximum width and height reported for a home-screen widget, read from the
 * options Bundle of AppWidgetManager or given directly, with copy and text forms.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.os.Bundle

class WidgetOptions {

    @JvmField
    var minWidth = 0
    @JvmField
    var minHeight = 0
    @JvmField
    var maxWidth = 0
    @JvmField
    var maxHeight = 0

    /**
     * Only copy uses this, filling every field itself.
     */
    private constructor()

    constructor(minWidth: Int,  minHeight: Int, maxWidth: Int, maxHeight:Int) {
        this.minWidth = minWidth
        this.minHeight = minHeight
        this.maxHeight = maxHeight
        this.maxWidth = maxWidth
    }

    constructor(options: Bundle) {
        // Any key missing from the bundle reads as 0.
        this.maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0)
        this.minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
        this.maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)
        this.minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0)
    }


    fun copy(): WidgetOptions {
        return WidgetOptions().also {
            it.minWidth = this.minWidth
            it.minHeight = this.minHeight
            it.maxHeight = this.maxHeight
            it.maxWidth = this.maxWidth
        }
    }

    /**
     * 0 is what a missing option reads as, so a zero minWidth counts as not given.
     */
    fun hasMinWidth(): Boolean {
        return minWidth != 0
    }

    override fun toString(): String {
        return String.format("WidgetOptions:maxW=%d,maxH=%d,minW=%d,minH=%d", maxWidth, maxHeight, minWidth, minHeight)

    }


}
