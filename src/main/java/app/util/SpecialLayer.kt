package app.util

/**
 * A layer that holds a special content, set off on demand (the sky's "amelie" special event).
 */
interface SpecialLayer {
    val content: Content

    fun interface Content {
        fun trigger()
    }
}
