package app.ui

import yo.app.R

/**
 * Emphasis of a settings row, given as the drawable of its sign icon.
 */
object ItemLevel {
    @JvmField
    val DEFAULT: Int = R.drawable.ic_item_level_default

    @JvmField
    val ACCENT: Int = R.drawable.ic_item_level_accent
}
