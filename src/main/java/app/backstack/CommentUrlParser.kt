/*
 * Splits landscape links into a landscape id and, for comment links, a comment id. A numeric last
 * path segment keeps a URL as the id, and any other segment becomes a package-style id with a
 * fixed prefix. parseCommentLink rebuilds the URL from scheme, authority and path only, and
 * returns the fragment, minus "commento-", as the comment.
 */
package app.backstack

import android.net.Uri

object CommentUrlParser {

    @JvmStatic
    fun parseCommentLink(url: String): LabelPair {
        return buildCommentLink(url)
    }

    @JvmStatic
    fun landscapeIdFromUrl(url: String): String {
        return extractLandscapeId(url)
    }

    @JvmStatic
    private fun buildCommentLink(url: String): LabelPair {
        // The fragment is required here; a link without one throws IllegalStateException instead
        // of returning a pair with no subtitle.
        val uri = Uri.parse(url)
        val labelPair = LabelPair()
        (uri.fragment?.let { it.replace("commento-", "", false) }
            ?: throw IllegalStateException("Required value was null.")).also {
            labelPair.subtitle = it
        }
        // Query and fragment are dropped, so a link ending in /l/634#commento-abc gives a title
        // ending in /l/634 and the subtitle abc.
        val landscapeUri = Uri.Builder().scheme(uri.scheme).authority(uri.authority).path(uri.path).build()
        labelPair.title = landscapeUri.toString()
        val lastPathSegment = landscapeUri.lastPathSegment ?: throw IllegalStateException("Required value was null.")
        if (lastPathSegment.toIntOrNull() == null) {
            labelPair.title = "com.yowindow." + lastPathSegment
        }
        return labelPair
    }

    @JvmStatic
    private fun extractLandscapeId(url: String): String {
        val uri = Uri.parse(url)
        val lastPathSegment = uri.lastPathSegment ?: throw IllegalStateException("Required value was null.")
        val id = lastPathSegment.toIntOrNull()
        return if (id != null) {
            // A numeric id returns the input url unchanged, including any query or fragment.
            url
        } else {
            "com.yowindow.$lastPathSegment"
        }
    }
}
