/*
 * Wraps inset calls that differ by API level. From Android R onward the newer APIs are used and
 * consuming returns the shared CONSUMED instance; older versions fall back to the deprecated
 * methods.
 */
package app.util.view

import android.graphics.Insets
import android.os.Build
import android.view.WindowInsets

@Suppress("DEPRECATION")
fun WindowInsets.consumeSystemWindowInsetsCompat(): WindowInsets {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        return WindowInsets.CONSUMED
    } else {
        return consumeSystemWindowInsets()
    }
}

@Suppress("DEPRECATION")
fun WindowInsets.systemGestureInsets(): android.graphics.Insets {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        return getInsets(WindowInsets.Type.systemGestures())
    } else {
        return systemGestureInsets
    }
}

fun WindowInsets.consumeSystemWindowInsets2(): WindowInsets = consumeSystemWindowInsetsCompat()
