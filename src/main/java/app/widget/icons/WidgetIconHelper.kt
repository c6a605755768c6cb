package app.widget.icons

import android.content.Context
import android.widget.RemoteViews
import app.config2.AppContextHolder
import app.math.HexUtil

/**
 * Weather icons of widgets, notifications and lists. The icons of one set are drawables named
 * weather_icons_[<set>_]large_<NN>, NN being a WeatherIcon index in two digits and <set> the set
 * id in snake case ("colorBright" is color_bright); the "shape" set has no set part.
 * getDefaultIcon() is the id of the "color" set's icon 00: callers add an icon index to it.
 */
object WidgetIconHelper {
    private const val DEFAULT_SET = "shape"

    @JvmStatic
    val instance: WidgetIconHelper
        get() = this

    val defaultIcon: Int
        @JvmName("defaultIconId") get() = getDefaultIcon()

    @JvmStatic
    fun getDefaultIcon(): Int = findIcon(context(), "color", 0)

    /**
     * Puts the icon of iconSet into the image view viewId of views. icon is either an icon index or
     * an icon id made of getDefaultIcon() plus the index.
     */
    @JvmStatic
    fun applyIconSet(views: RemoteViews, viewId: Int, iconSet: String?, icon: Int) {
        val context = context()
        val base = getDefaultIcon()
        val index = if (base != 0 && icon >= base) icon - base else icon
        var resId = findIcon(context, iconSet, index)
        if (resId == 0) {
            resId = base + index
        }
        views.setImageViewResource(viewId, resId)
    }

    private fun findIcon(context: Context, iconSet: String?, index: Int): Int {
        val set = if (iconSet.isNullOrEmpty() || iconSet == DEFAULT_SET) "" else iconSet.replace(Regex("(?<=[a-z])(?=[A-Z])"), "_").lowercase().replace('-', '_') + "_"
        val name = "weather_icons_${set}large_" + HexUtil.padTwoDigits(index)
        return context.resources.getIdentifier(name, "drawable", context.packageName)
    }

    private fun context(): Context = AppContextHolder.getContext()
}
