/*
 * Opens the landscape organizer scrolled to a landscape, optionally as a reply to a comment.
 * openUrl sends a link to the comment parser or the plain id parser of CommentUrlParser. Both
 * paths end in openLandscapeCard, which sets landscapeId and comment before openCard reads them to
 * build the Bundle passed to organizer.openOrganizer. The fields' starting values are replaced on
 * every public call.
 */
package app.backstack

import android.net.Uri
import android.os.Bundle
import app.actionmode.LandscapeViewItem
import app.base.AnalyticsCategory
import app.config2.Log2
import app.config2.Analytics
import app.landscape.repository.NativeLandscapeRepository
import app.landscape5.ReplyToCommentParams
import landscape.url.LandscapeUrls
import yo.lib.mp.gl.landscape.model.LandscapeInfo

class LandscapeCardController(landscapeOrganizerController: LandscapeOrganizerController) {
    private var comment: String? = "parent 1"
    private var landscapeId = "http://landscape.weatherapp.example/l/634"
    var organizer: LandscapeOrganizerController = landscapeOrganizerController

    /**
     * The name is the last path segment, or the whole id when there is none. The thumbnail comes
     * from that name for remote ids, from the native repository for native ids, and is null
     * otherwise. A remote id ending in /l/634 gives the name 634.
     */
    private fun createLandscapeInfo(id: String): LandscapeViewItem {
        val item = LandscapeViewItem("some other category", id)
        item.selectable = true
        val uri = Uri.parse(id)
        item.landscapeName = uri.lastPathSegment ?: id // it can be a native package name
        item.thumbnailPath = if (LandscapeInfo.isRemote(id)) {
            LandscapeUrls.buildThumbUrl(item.landscapeName)
        } else if (LandscapeInfo.isNative(id)) {
            NativeLandscapeRepository.buildThumbnailUrl(id)
        } else {
            null
        }
        return item
    }

    private fun openCard() {
        val info = createLandscapeInfo(landscapeId)
        val extra = Bundle()
        // The comment can be null when the card is opened without a reply; params go into the
        // Bundle as a Parcelable.
        val params = ReplyToCommentParams(comment, info)
        extra.putString("extra_scroll_to_landscape", landscapeId)
        extra.putBoolean("extra_scroll_to_middle", true)
        extra.putParcelable("reply_to_comment_params", params)
        val map = HashMap<String, String>()
        map["name"] = "view_landscape_card_open_landscape"
        // The event is tracked on every open, before the organizer is asked to show the card.
        Analytics.trackEvent(AnalyticsCategory.CATEGORY_ACTION, map)
        organizer.openOrganizer(extra, null)
    }

    fun openFromCommentUrl(url: String) {
        val label = CommentUrlParser.parseCommentLink(url)
        openLandscapeCard(label.title, label.subtitle)
    }

    fun openLandscapeCard(landscapeId: String, comment: String?) {
        Log2.logWithTag("LandscapeCardController", "openLandscapeCard: $landscapeId, comment=$comment")
        // Both fields must be set before openCard, which reads them instead of taking arguments.
        this.landscapeId = landscapeId
        this.comment = comment
        openCard()
    }

    fun openLandscapeUrl(url: String) {
        openLandscapeCard(CommentUrlParser.landscapeIdFromUrl(url), null)
    }

    /**
     * A landscape link: with a "#commento-..." fragment it opens the card at that comment.
     */
    fun openUrl(url: String) {
        // A plain substring test; any URL holding "#commento-" has a fragment, which the comment
        // parser requires.
        if (url.contains("#commento-")) {
            openFromCommentUrl(url)
        } else {
            openLandscapeUrl(url)
        }
    }

}
