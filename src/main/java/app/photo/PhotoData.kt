/*
 * Holds one photo landscape: its display flags, size and sample size, its landscape info, its
 * document uri, an optional source uri or source photo, and its in-memory photo and mask bitmaps.
 * The object travels between components as a Parcelable: `writeToParcel` goes through the private
 * factory's `writeData`, and the Parcel constructor reads the same fields back in the same order.
 * The bitmaps, the preview bytes and the thumbnail are not written to the parcel, so a received
 * copy holds only metadata. The copy constructor and `updateFrom` share bitmaps and landscape info
 * by reference, so a recycle on one instance affects the others.
 */
package app.photo

import android.graphics.Bitmap
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import app.config2.DebugFlags
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeManifest
import java.util.Locale

class PhotoData : Parcelable {
    var isShowSky: Boolean = true
    var isShowWeather: Boolean = true
    var isShowClock: Boolean = true
    var isPlaceholder: Boolean = false

    var isFromGallery: Boolean = false
    var isEdited: Boolean = false
    /**
     * Not written to the parcel, so an unparcelled instance starts with false; only the copy
     * constructor carries it over.
     */
    private var isLoaded = false

    @JvmField
    var isSaved: Boolean = false
    @JvmField
    var sampleSize: Int = 0
    @JvmField
    var width: Int = 0
    @JvmField
    var height: Int = 0

    @JvmField
    var landscapeInfo: LandscapeInfo? = null
    var sourcePhotoUri: Uri? = null
        private set
    /**
     * Kept as a string and parsed again on each read of `uri`; written to and read from the parcel
     * as a string.
     */
    private var uriString: String? = null

    @JvmField
    var sourcePhoto: PhotoData? = null
    /**
     * Transient and never parcelled, so after a parcel round trip this is null until a loader
     * fills it in.
     */
    @JvmField
    @Transient
    var photoBitmap: Bitmap? = null
    @JvmField
    @Transient
    var maskBitmap: Bitmap? = null
    /**
     * Not parcelled either; the copy constructor and `updateFrom` share the same array rather than
     * copying it.
     */
    var previewBytes: ByteArray? = null
    @Transient
    private var thumbnailBitmap: Bitmap? = null

    constructor()

    /**
     * Reads fields in exactly the order `writeData` writes them, with booleans stored as 1 or 0;
     * any change on one side must be mirrored on the other or later fields are read from the wrong
     * offsets.
     */
    constructor(source: Parcel) : this() {
        val placeholder = source.readInt()
        isPlaceholder = placeholder == 1
        isShowWeather = source.readInt() == 1
        isShowSky = source.readInt() == 1
        isShowClock = source.readInt() == 1
        sampleSize = source.readInt()
        width = source.readInt()
        height = source.readInt()
        isEdited = source.readInt() == 1
        uriString = source.readString()
        val localPath = source.readString()
        val manifestSerialized = source.readString()
        // With no serialized manifest, `landscapeInfo` stays null, and `validate` rejects that in
        // debug builds.
        if (manifestSerialized != null) {
            // A local file path wins over the document uri when building the landscape id
            val uri = if (localPath != null) "file://$localPath" else (uriString ?: "#temp")
            landscapeInfo = LandscapeInfo(uri)
            val manifest = LandscapeManifest()
            manifest.deserialize(manifestSerialized)
            landscapeInfo!!.manifest = manifest
            if (uriString == null) {
                landscapeInfo!!.localPath = localPath
            }
        }
        val loader = PhotoData::class.java.classLoader
        sourcePhotoUri = source.readParcelable(loader)
        isFromGallery = source.readInt() == 1
        isSaved = source.readInt() == 1
        editState = source.readInt()
        rotation = source.readInt()
        cropRect = source.readParcelable(loader)
        scale = source.readFloat()
        // `writeData` always writes a bundle, even an empty one, so the non-null assertion holds
        // for parcels this class wrote.
        val bundle = source.readBundle(loader)!!
        if (bundle.containsKey("sourceLandscape")) {
            sourcePhoto = bundle.getParcelable<PhotoData>("sourceLandscape")
        }
        validate()
    }

    /**
     * A shallow copy: bitmaps, preview bytes, landscape info and the source photo are shared with
     * `other`, so recycling them through either instance recycles them for both.
     */
    constructor(other: PhotoData?) : this() {
        require(other != null) { "Can't call copy constructor on null reference!" }
        isPlaceholder = other.isPlaceholder
        uriString = other.uriString
        isEdited = other.isEdited
        sampleSize = other.sampleSize
        width = other.width
        height = other.height
        photoBitmap = other.photoBitmap
        maskBitmap = other.maskBitmap
        previewBytes = other.previewBytes
        landscapeInfo = other.landscapeInfo
        thumbnailBitmap = other.thumbnailBitmap
        sourcePhotoUri = other.sourcePhotoUri
        isLoaded = other.isLoaded
        isShowClock = other.isShowClock
        isShowWeather = other.isShowWeather
        isShowSky = other.isShowSky
        isFromGallery = other.isFromGallery
        editState = other.editState
        rotation = other.rotation
        // The crop rectangle is the one field that gets a fresh object, so crop edits on the copy
        // leave the original unchanged.
        cropRect = other.cropRect?.let { RectF(it) }
        scale = other.scale
        isSaved = other.isSaved
        sourcePhoto = other.sourcePhoto
        validate()
    }

    constructor(info: LandscapeInfo?, uri: Uri?) : this() {
        landscapeInfo = info
        sourcePhotoUri = uri
        validate()
    }

    constructor(info: LandscapeInfo?, source: PhotoData?) : this() {
        landscapeInfo = info
        sourcePhoto = source
        validate()
    }

    private fun validate() {
        // Debug builds only: a photo needs landscape info and either an edit, a source or a local path
        if (DebugFlags.DEBUG) {
            val isNew = (sourcePhotoUri != null) || (sourcePhoto != null)
            val hasLandscapeInfo = landscapeInfo != null
            // For example, landscape info present with no source, not edited, and a null local
            // path fails and throws, while the same object with isEdited true passes.
            if (hasLandscapeInfo && (isEdited || isNew || landscapeInfo!!.localPath != null)) {
                return
            }
            val message = String.format("isNew=%b, hasLandscapeInfo=%b, localPath=%s", isNew, hasLandscapeInfo, landscapeInfo?.localPath)
            throw RuntimeException("PhotoData instance is invalid: $message")
        }
    }

    /**
     * Null when no document uri has been set, either by `setDocumentUri`, the parcel, a copy or
     * `updateFrom`.
     */
    val uri: Uri?
        get() = if (uriString != null) Uri.parse(uriString) else null

    /**
     * Editor state handed to a copy made for further editing: the edit step reached, the user
     * rotation in degrees, the crop rectangle in photo pixels and the photo scale.
     */
    var editState: Int = 0
    var rotation: Int = 0
    var cropRect: RectF? = null
    var scale: Float = 1f

    /**
     * The mask is shared with the copy, which edits it further, so an immutable mask is replaced by
     * a mutable copy first.
     */
    fun prepareForCopy() {
        // With no mask there is nothing to prepare.
        val mask = maskBitmap ?: return
        if (!mask.isMutable) {
            // Falls back to ARGB_8888 when the mask reports no config; the old bitmap is recycled
            // right after, so any other reference to it must not be drawn again.
            maskBitmap = mask.copy(mask.config ?: Bitmap.Config.ARGB_8888, true)
            mask.recycle()
        }
    }

    /** The landscape document (or file) this photo landscape is saved in; same as [uri]. */
    val documentUri: Uri?
        get() = uri

    /**
     * Uses the same test as the `isNew` value in `validate`.
     */
    fun hasSource(): Boolean {
        return (sourcePhotoUri != null) || (sourcePhoto != null)
    }

    fun isRecycled(): Boolean {
        // No bitmaps at all counts as recycled. A live photo with a null mask gives false, and a
        // recycled mask gives true even when the photo is live.
        if ((photoBitmap == null) && (maskBitmap == null)) return true
        return if (photoBitmap != null && photoBitmap!!.isRecycled) {
            true
        } else maskBitmap != null && maskBitmap!!.isRecycled
    }

    /**
     * Recursive: a chain of source photos is recycled link by link, including any bitmaps shared
     * with copies.
     */
    fun recycle() {
        this.recyclePhotoBitmap()
        this.recycleMaskBitmap()
        if (sourcePhoto != null) {
            sourcePhoto!!.recycle()
        }
    }

    fun recyclePhotoBitmap() {
        if (photoBitmap != null) {
            photoBitmap!!.recycle()
            photoBitmap = null
        }
    }

    fun recycleMaskBitmap() {
        if (maskBitmap != null) {
            maskBitmap!!.recycle()
            maskBitmap = null
        }
    }

    override fun toString(): String {
        // Requires landscape info; a null `landscapeInfo` throws here.
        val wantSky = landscapeInfo!!.defaultView.manifest.wantSky
        return String.format(
            Locale.US,
            "%s: [sourcePhotoUri=%s, orientation=%d, landscapeInfo=%s, sampleSize=%d, isNew=%b, wantSky=%b, photo=%s, mask=%s]",
            super.toString(), sourcePhotoUri, 0, landscapeInfo, sampleSize, hasSource(), wantSky, photoBitmap, maskBitmap
        )
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Write order lives in `PhotoDataFactory.writeData` and must match the Parcel constructor.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        FACTORY.writeData(this, out, flags)
    }

    private class PhotoDataFactory {
        fun createFromParcel2(parcel: Parcel): PhotoData {
            return PhotoData(parcel)
        }

        /**
         * Marked edited and given the landscape id as its document uri, so it passes `validate`
         * without any source.
         */
        fun create(landscapeInfo: LandscapeInfo): PhotoData {
            val result = PhotoData()
            result.landscapeInfo = landscapeInfo
            result.isEdited = true
            val uri = Uri.parse(landscapeInfo.id)
            result.setDocumentUri(uri)
            return result
        }

        /**
         * Requires non-null `landscapeInfo`, whose local path and serialized manifest are written;
         * `sourcePhoto` is nested through a bundle, which parcels the whole source chain.
         */
        fun writeData(photoData: PhotoData, dest: Parcel, flags: Int) {
            dest.writeInt(if (photoData.isPlaceholder) 1 else 0)
            dest.writeInt(if (photoData.isShowWeather) 1 else 0)
            dest.writeInt(if (photoData.isShowSky) 1 else 0)
            dest.writeInt(if (photoData.isShowClock) 1 else 0)
            dest.writeInt(photoData.sampleSize)
            dest.writeInt(photoData.width)
            dest.writeInt(photoData.height)
            dest.writeInt(if (photoData.isEdited) 1 else 0)
            dest.writeString(photoData.uriString)
            dest.writeString(photoData.landscapeInfo!!.localPath)
            dest.writeString(photoData.landscapeInfo!!.manifest.serializeToString())
            dest.writeParcelable(photoData.sourcePhotoUri, 0)
            dest.writeInt(if (photoData.isFromGallery) 1 else 0)
            dest.writeInt(if (photoData.isSaved) 1 else 0)
            dest.writeInt(photoData.editState)
            dest.writeInt(photoData.rotation)
            dest.writeParcelable(photoData.cropRect, 0)
            dest.writeFloat(photoData.scale)
            // The bundle is written even when empty because the reader asserts it is non-null.
            val bundle = Bundle()
            if (photoData.sourcePhoto != null) {
                bundle.putParcelable("sourceLandscape", photoData.sourcePhoto)
            }
            dest.writeBundle(bundle)
        }
    }

    fun setDocumentUri(documentUri: Uri) {
        this.uriString = documentUri.toString()
    }

    /**
     * Merges `src` into this object: flags and `isEdited` are always copied; size fields only when
     * non-zero; landscape info, bitmaps, thumbnail and source uri only when non-null. For example,
     * src.width 0 keeps this.width 1024. Edit state, rotation, crop, scale, gallery and saved
     * flags are left as they are.
     */
    fun updateFrom(src: PhotoData) {
        this.isPlaceholder = src.isPlaceholder
        this.isShowWeather = src.isShowWeather
        this.isShowSky = src.isShowSky
        this.isShowClock = src.isShowClock
        if (src.sampleSize != 0) {
            this.sampleSize = src.sampleSize
        }
        if (src.width != 0) {
            this.width = src.width
        }
        if (src.height != 0) {
            this.height = src.height
        }
        this.isEdited = src.isEdited
        // Unlike the fields around it, this is overwritten even when `src` holds null, as are
        // `previewBytes` and `sourcePhoto`.
        this.uriString = src.uriString
        if (src.landscapeInfo != null) {
            this.landscapeInfo = src.landscapeInfo
        }
        this.previewBytes = src.previewBytes
        if (src.photoBitmap != null) {
            this.photoBitmap = src.photoBitmap
        }
        if (src.maskBitmap != null) {
            this.maskBitmap = src.maskBitmap
        }
        if (src.thumbnailBitmap != null) {
            this.thumbnailBitmap = src.thumbnailBitmap
        }
        if (src.sourcePhotoUri != null) {
            this.sourcePhotoUri = src.sourcePhotoUri
        }
        this.sourcePhoto = src.sourcePhoto
        validate()
    }

    companion object {
        private val FACTORY = PhotoDataFactory()

        @JvmField
        val CREATOR: Parcelable.Creator<PhotoData> = object : Parcelable.Creator<PhotoData> {
            override fun createFromParcel(parcel: Parcel): PhotoData {
                return FACTORY.createFromParcel2(parcel)
            }

            override fun newArray(size: Int): Array<PhotoData?> {
                return arrayOfNulls<PhotoData>(size)
            }
        }

        @JvmStatic
        fun fromLandscapeInfo(info: LandscapeInfo): PhotoData {
            return FACTORY.create(info)
        }
    }
}
