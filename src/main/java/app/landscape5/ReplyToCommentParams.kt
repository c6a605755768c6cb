package app.landscape5

import android.os.Parcel
import android.os.Parcelable
import app.actionmode.LandscapeViewItem

/**
 * Opens a landscape's card at a comment to reply to (from a comment link): the landscape item and
 * the comment id. Passed to the landscape organizer as extra "reply_to_comment_params".
 */
class ReplyToCommentParams(val commentId: String?, val viewItem: LandscapeViewItem) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readString(),
        checkNotNull(parcel.readParcelable<LandscapeViewItem>(LandscapeViewItem::class.java.classLoader))
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(commentId)
        parcel.writeParcelable(viewItem, flags)
    }

    override fun describeContents(): Int = 0

    override fun toString(): String {
        return "ReplyToCommentParams(commentId=$commentId, landscapeId=${viewItem.landscapeId})"
    }

    companion object CREATOR : Parcelable.Creator<ReplyToCommentParams> {
        override fun createFromParcel(parcel: Parcel): ReplyToCommentParams = ReplyToCommentParams(parcel)

        override fun newArray(size: Int): Array<ReplyToCommentParams?> = arrayOfNulls(size)
    }
}
