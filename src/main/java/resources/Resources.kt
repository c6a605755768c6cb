@file:JvmName("ResourceFunctions")

package resources

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.core.content.ContextCompat

/** The colour a theme attribute holds, or the colour of a colour resource. */
fun Context.resolveColor(attr: Int): Int {
    if (resources.getResourceTypeName(attr) == "color") return ContextCompat.getColor(this, attr)
    val value = TypedValue()
    check(theme.resolveAttribute(attr, value, true)) { "Theme attribute not found, attr=$attr" }
    return if (value.resourceId != 0) ContextCompat.getColor(this, value.resourceId) else value.data
}

/** The drawable a theme attribute holds. */
fun Context.resolveDrawable(attr: Int): Drawable {
    val value = TypedValue()
    check(theme.resolveAttribute(attr, value, true)) { "Theme attribute not found, attr=$attr" }
    return checkNotNull(ContextCompat.getDrawable(this, value.resourceId)) { "Drawable not found, attr=$attr" }
}
