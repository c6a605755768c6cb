/*
 * Describes one category row and its landscape items, with display flags, sort order, counts and a
 * label. It can travel through an Android Parcel, where writeToParcel and the Parcel constructor
 * must keep exactly the same field order, and CREATOR rebuilds instances from that stream. clone
 * gives a shallow copy that shares the items list, while deepCopy gives the copy its own list
 * filled with each item's copy(). categoryType maps the id to a small integer code.
 */
package app.actionmode

import android.os.Parcel
import android.os.Parcelable

class CategoryViewItem (
    @JvmField var id: String,
    @JvmField var title: String
    ) : Parcelable, Cloneable {

    @JvmField var selected: Boolean = false

    @JvmField var visible: Boolean = true

    @JvmField var expanded: Boolean = false

    @JvmField var enabled: Boolean = false

    @JvmField var selectable: Boolean = false

    @JvmField var pinned: Boolean = true

    @JvmField var collapsible: Boolean = false

    @JvmField var hidden: Boolean = false

    @JvmField var sortOrder: Int = 1

    @JvmField var checked: Boolean = false

    @JvmField var timestamp: Long = 0

    @JvmField var count: Int = 0

    @JvmField var label: String? = null

    @JvmField var favorite: Boolean = false

    /** Shown as a wide row (the native category in landscape orientation). */
    @JvmField var isWide: Boolean = false

    /** Its items are still being loaded. */
    @JvmField var isLoading: Boolean = false

    /**
     * Starts empty; the Parcel constructor clears and refills it, and deepCopy swaps in a fresh
     * list.
     */
    @JvmField var items: MutableList<LandscapeViewItem> = mutableListOf()

    /// Creates deep copy on the CategoryViewItem
    fun deepCopy(): CategoryViewItem {
        // The shallow clone still points at this object's items list, so that list is replaced
        // before any item is added, or changes to the copy would show in the original.
        val cloned = clone() as CategoryViewItem
        cloned.items =  ArrayList(items.count())
        for (item in items) {
            cloned.items.add(item.copy())
        }
        return cloned;
    }

    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * Reads fields in the order writeToParcel writes them; a null id, title or item array throws
     * IllegalStateException, and any change to one side must be made to the other.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: throw IllegalStateException("Required value was null."),
        parcel.readString() ?: throw IllegalStateException("Required value was null.")
    ) {
        visible = parcel.readByte() != 0.toByte()
        expanded = parcel.readByte() != 0.toByte()
        enabled = parcel.readByte() != 0.toByte()
        selectable = parcel.readByte() != 0.toByte()
        collapsible = parcel.readByte() != 0.toByte()
        hidden = parcel.readByte() != 0.toByte()
        sortOrder = parcel.readInt()
        checked = parcel.readByte() != 0.toByte()
        timestamp = parcel.readLong()
        count = parcel.readInt()
        label = parcel.readString()
        favorite = parcel.readByte() != 0.toByte()
        items.clear()
        val parcelableArray = parcel.readParcelableArray(LandscapeViewItem::class.java.classLoader)
            ?: throw IllegalStateException("Required value was null.")
        for (p in parcelableArray) {
            items.add(p as LandscapeViewItem)
        }
        // pinned is written last, after the item array, so it must be read last here.
        pinned = parcel.readByte() != 0.toByte()
    }

    /// Category type code derived from the id
    val categoryType: Int
        get() {
            // For example id "near" gives 2, and any id not listed here gives 5.
            return when (id) {
                "native" -> 0
                "create_landscape" -> 1
                "near" -> 2
                "author" -> 3
                "recent" -> 4
                else -> 5
            }
        }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "CategoryViewItem: $id, $title"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(title)
        parcel.writeByte(if (visible) 1.toByte() else 0.toByte())
        parcel.writeByte(if (expanded) 1.toByte() else 0.toByte())
        parcel.writeByte(if (enabled) 1.toByte() else 0.toByte())
        parcel.writeByte(if (selectable) 1.toByte() else 0.toByte())
        parcel.writeByte(if (collapsible) 1.toByte() else 0.toByte())
        parcel.writeByte(if (hidden) 1.toByte() else 0.toByte())
        parcel.writeInt(sortOrder)
        parcel.writeByte(if (checked) 1.toByte() else 0.toByte())
        parcel.writeLong(timestamp)
        parcel.writeInt(count)
        parcel.writeString(label)
        parcel.writeByte(if (favorite) 1.toByte() else 0.toByte())
        // Items go out as a Parcelable array; the reader casts each entry back to
        // LandscapeViewItem, using that class's loader.
        parcel.writeParcelableArray(items.toTypedArray(), 0)
        parcel.writeByte(if (pinned) 1.toByte() else 0.toByte())
    }

    companion object CREATOR : Parcelable.Creator<CategoryViewItem> {
        override fun createFromParcel(parcel: Parcel): CategoryViewItem {
            return CategoryViewItem(parcel)
        }

        override fun newArray(size: Int): Array<CategoryViewItem?> {
            return arrayOfNulls(size)
        }
    }
}
