package compat

import android.content.res.Resources
import android.graphics.drawable.Drawable
import androidx.core.content.res.ResourcesCompat

/**
 * Resource lookups that work on every API level; a resource id of 0 or less gives null.
 */
object ResourcesHelper {
    @JvmStatic
    fun getDrawable(resources: Resources, id: Int, theme: Resources.Theme?): Drawable? {
        if (id <= 0) return null
        return ResourcesCompat.getDrawable(resources, id, theme)
    }
}
