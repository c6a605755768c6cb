package app.forecast

import android.content.Context
import android.widget.RemoteViews
import core.AppContext

/**
 * Base of a piece of a RemoteViews widget or notification: the builders fill the public style
 * fields, then [createViews] (or [remoteViews]) turns them into a fresh RemoteViews of [layoutId].
 */
abstract class ForecastCellBase {
    @JvmField
    var context: Context = AppContext.getInstance().context

    @JvmField
    var layoutId = 0

    /**
     * Text colour, RGB; writers force the alpha byte.
     */
    @JvmField
    var textColor = -0x1

    @JvmField
    var backgroundResId = 0

    /**
     * Background opacity 0..1.
     */
    @JvmField
    var backgroundAlpha = 1f

    @JvmField
    var backgroundColor = 0

    /**
     * Cell opacity 0..1.
     */
    @JvmField
    var alpha = 1f

    @JvmField
    var tintColor = 0

    @JvmField
    var textStyle = 0

    fun setLayoutId(id: Int) {
        layoutId = id
    }

    fun setLayout(id: Int) {
        layoutId = id
    }

    fun setTextStyle(style: Int) {
        textStyle = style
    }

    /**
     * Builds the views from the current field values; each call makes new RemoteViews.
     */
    open fun createViews(): RemoteViews = createRemoteViews()

    open fun createRemoteViews(): RemoteViews = remoteViews

    open val remoteViews: RemoteViews
        get() = throw IllegalStateException("createViews() not implemented by " + javaClass.name)
}
