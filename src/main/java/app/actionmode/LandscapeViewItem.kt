package app.actionmode

import android.os.Parcel
import android.os.Parcelable
import yo.lib.mp.gl.landscape.model.LandscapeInfo

/**
 * Parcelable list item for one landscape; the constructor sets landscapeName to landscapeId until
 * something else overwrites it.
 */
open class LandscapeViewItem(category: String, landscapeId: String) : Parcelable, Cloneable {
    var category: String
    var landscapeId: String
    var landscapeName: String

    var night = false
    var unlocked = false
    var premium = false
    var hidden = false
    var enabled = false
    var bookmarked = false
    var favorite = false
    var updatable = false
    var downloaded = false
    var purchased = false
    var nearby = false

    var timestamp: Long = 0L
    var visibleInList = false
    var selectable = true
    var available = false
    var infoPending = false
    var pinned = false
    var thumbnailPath: String? = null
    var title: String? = null

    var landscapeInfo: LandscapeInfo? = null
    var loadedAt: Long = 0L

    /** Id of the organizer category the item is shown in (same as [category]). */
    var categoryId: String
        get() = category
        set(value) {
            category = value
        }

    /** Thumbnail location (same as [thumbnailPath]). */
    var thumbnailUrl: String?
        get() = thumbnailPath
        set(value) {
            thumbnailPath = value
        }

    /** Last segment of a landscape url id, used for thumbnail urls. */
    var shortId: String? = null

    /** The item is the organizer's current selection (not parcelled). */
    var isSelected = false

    /** A stand-in shown until the real item is loaded (not parcelled). */
    var isPlaceholder = false

    var isNew = false

    /** User landscapes (own photos and imported files) can be removed from the organizer. */
    val isDeletable: Boolean
        get() = category == "author" || category == "recent" || category == "imported"

    /** Premium as the landscape's info says (natives "ocean"/"station", server premium); [premium] without info. */
    val isPremium: Boolean
        get() = landscapeInfo?.isPremium() ?: premium

    val isUnlocked: Boolean
        get() = unlocked

    /** Comments are kept for landscapes shipped with the app or published on the server. */
    fun hasReplies(): Boolean = LandscapeInfo.isNative(landscapeId) || LandscapeInfo.isRemote(landscapeId)

    /** The id of the landscape's comments page. */
    val commentsKey: String
        get() = landscapeId

    init {
        this.category = category
        this.landscapeId = landscapeId
        landscapeName = landscapeId
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field in one place without the other shifts every later read.
     */
    constructor(parcel: Parcel) : this(checkNotNull(parcel.readString()), checkNotNull(parcel.readString())) {
        night = parcel.readByte() != 0.toByte()
        favorite = parcel.readByte() != 0.toByte()
        timestamp = parcel.readLong()
        premium = parcel.readByte() != 0.toByte()
        hidden = parcel.readByte() != 0.toByte()
        enabled = parcel.readByte() != 0.toByte()
        title = parcel.readString()
        available = parcel.readByte() != 0.toByte()
        visibleInList = parcel.readByte() != 0.toByte()
        unlocked = parcel.readByte() != 0.toByte()
        thumbnailPath = parcel.readString()
        downloaded = parcel.readByte() != 0.toByte()
        updatable = parcel.readByte() != 0.toByte()
        purchased = parcel.readByte() != 0.toByte()
        bookmarked = parcel.readByte() != 0.toByte()
        // checkNotNull throws IllegalStateException when the parcel holds a null string here, as
        // with category and id above.
        landscapeName = checkNotNull(parcel.readString())
        selectable = parcel.readByte() != 0.toByte()
        loadedAt = parcel.readLong()
        nearby = parcel.readByte() != 0.toByte()
    }

    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * Shallow copy: landscapeInfo and the strings are shared with the original, not duplicated.
     */
    fun copy(): LandscapeViewItem {
        return super.clone() as LandscapeViewItem
    }

    /**
     * Equal items must share landscapeId and the bookmarked, purchased, thumbnailPath, nearby and
     * infoPending values; other flags are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LandscapeViewItem) return false
        // hashCode is landscapeId's hash, so this is a cheap early exit before the field checks.
        if (hashCode() != other.hashCode()) return false
        if (bookmarked != other.bookmarked) return false
        if (purchased != other.purchased) return false
        if (thumbnailPath != other.thumbnailPath) return false
        if (nearby != other.nearby) return false
        if (infoPending != other.infoPending) return false
        return if (landscapeId != other.landscapeId) {
            false
        } else if (landscapeInfo != null && other.landscapeInfo != null) {
            checkNotNull(landscapeInfo).id == checkNotNull(other.landscapeInfo).id
        } else landscapeId == other.landscapeId
    }

    /**
     * Based only on landscapeId, which keeps it consistent with equals since equal items always
     * share that id.
     */
    override fun hashCode(): Int {
        return landscapeId.hashCode()
    }

    override fun toString(): String {
        return ("LandscapeViewItem: cat=" + category + " id=" + landscapeId
                + ", unlocked=" + unlocked)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Write order is a contract with the Parcel constructor; infoPending, landscapeInfo and
     * the four other unlisted flags are not written and come back at their defaults.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(category)
        parcel.writeString(landscapeId)
        parcel.writeByte(if (night) 1 else 0)
        parcel.writeByte(if (favorite) 1 else 0)
        parcel.writeLong(timestamp)
        parcel.writeByte(if (premium) 1 else 0)
        parcel.writeByte(if (hidden) 1 else 0)
        parcel.writeByte(if (enabled) 1 else 0)
        parcel.writeString(title)
        parcel.writeByte(if (available) 1 else 0)
        parcel.writeByte(if (visibleInList) 1 else 0)
        parcel.writeByte(if (unlocked) 1 else 0)
        parcel.writeString(thumbnailPath)
        parcel.writeByte(if (downloaded) 1 else 0)
        parcel.writeByte(if (updatable) 1 else 0)
        parcel.writeByte(if (purchased) 1 else 0)
        parcel.writeByte(if (bookmarked) 1 else 0)
        parcel.writeString(landscapeName)
        parcel.writeByte(if (selectable) 1 else 0)
        parcel.writeLong(loadedAt)
        parcel.writeByte(if (nearby) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<LandscapeViewItem> {
        override fun createFromParcel(parcel: Parcel): LandscapeViewItem {
            return LandscapeViewItem(parcel)
        }

        override fun newArray(size: Int): Array<LandscapeViewItem?> {
            return arrayOfNulls(size)
        }
    }
}
