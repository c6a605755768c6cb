/*
 * Shows a landscape card's cover: a thumbnail image is placed as soon as the view model delivers
 * it, and the full cover image is revealed over it when a load result arrives. The host creates
 * the fragment through create, optionally calls setBottomPadding, and then calls bindViews after
 * onCreate with the inflated view. bindViews subscribes to the view model's results and starts
 * loading unless the item is nearby. Both images are fitted to a box that is the screen width by
 * coverHeight minus bottomPadding. A reload requested during a load is recorded in reloadPending
 * and replayed when that load's result arrives.
 */
package app.landscape.card

import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import app.actionmode.LandscapeViewItem
import app.util.view.setVisibleOrGone
import app.config2.Log2
import reveal.ViewRevealer
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.fromLambda
import yo.app.R
import yo.lib.mp.gl.landscape.model.LandscapeInfo

class CoverFragment : Fragment() {

    /**
     * Called for each cover result. A result with a bitmap reveals it, a requested reload is then
     * retried, and a null result or null bitmap clears the cover image.
     */
    private val loadingListener: EventListener<LoadingResult?> = fromLambda { data: LoadingResult? ->
        if (data != null) {
            val bitmap = data.bitmap
            if (bitmap != null) revealCover(bitmap, data.instantReveal)
        }
        Log2.m(TAG, "onCoverLoadingResult: isReloadPending=$reloadPending")
        // loadCover returns early if the view model still reports loading, so the flag then stays
        // set.
        if (reloadPending) {
            loadCover()
        }
        if (data == null || data.bitmap == null) coverView.setImageBitmap(null)
    }

    private lateinit var item: LandscapeViewItem
    private lateinit var thumbnailView: ImageView
    private lateinit var coverView: ImageView
    private lateinit var viewModel: CoverViewModel

    private var bottomPadding = 0

    /**
     * When set, native landscapes are aligned to the bottom instead of centered vertically.
     */
    private var checkNative = true

    private var coverHeight = 0
    /**
     * Set only by reload while a load is running. It is cleared when loadCover starts a load and
     * in onDestroy.
     */
    private var reloadPending = false

    companion object Factory {
        private const val TAG = "CoverFragment"

        /**
         * The item goes into the arguments bundle under "item", which onCreate reads back; a
         * missing item throws there.
         */
        fun create(item: LandscapeViewItem): CoverFragment {
            return CoverFragment().apply {
                val b = Bundle()
                b.putParcelable("item", item)
                arguments = b
            }
        }
    }

    /**
     * The scale is the larger of the width and height ratios, so the bitmap covers the box.
     * Example: width 1080, box height 600, bitmap 540x400 gives ratios 2 and 1.5, so the scale is
     * 2 and the result is 1080x800. That leaves no horizontal shift and a vertical overflow of
     * 200.
     */
    private fun applyCoverImage(bitmap: Bitmap) {
        Log2.m(TAG, "applyCoverImageWithTransformation")
        val imageView = coverView
        val matrix = Matrix()
        val coverImageView = coverView
        imageView.setImageBitmap(bitmap)
        val width = requireActivity().window.decorView.width.toFloat()
        var scale = width / bitmap.width
        val height = (coverHeight - bottomPadding).toFloat()
        if (height / bitmap.height > scale) scale = height / bitmap.height
        matrix.setScale(scale, scale)
        val widthScale = bitmap.width * scale
        val heightScale = bitmap.height * scale
        val translationX = (widthScale - width) / 2
        val translationY = (heightScale - height)
        // Native landscapes shift up by the whole overflow (200 in the example), which aligns
        // their bottom with the box. Other landscapes, and every landscape when checkNative is
        // false, shift up by half (100), which centers them.
        if (checkNative) {
            if (LandscapeInfo.isNative(item.landscapeId)) {
                matrix.postTranslate(-1 * translationX, -1 * translationY)
            } else {
                matrix.postTranslate(-1 * translationX, -1 * translationY / 2)
            }
        } else {
            matrix.postTranslate(-1 * translationX, -1 * translationY / 2)
        }
        coverImageView.scaleType = ImageView.ScaleType.MATRIX
        coverImageView.imageMatrix = matrix
    }

    /**
     * Same fit as applyCoverImage, but the width comes from the display metrics instead of the
     * decor view.
     */
    private fun applyThumbnailBitmap(bitmap: Bitmap) {
        Log2.m(TAG, "applyThumbnailBitmapWithTransformation")
        val i = thumbnailView
        val dm = resources.displayMetrics
        val mat = Matrix()
        i.setImageBitmap(bitmap)
        val dw = dm.widthPixels.toFloat()
        var theScale = dw / bitmap.width
        val dh = (coverHeight - bottomPadding).toFloat()
        if (dh / bitmap.height > theScale) theScale = dh / bitmap.height
        mat.setScale(theScale, theScale)
        val widthScale = bitmap.width * theScale
        val heightScale = bitmap.height * theScale
        val translationX = (widthScale - dw) / 2
        val translationY = (heightScale - dh)
        if (checkNative) {
            if (LandscapeInfo.isNative(item.landscapeId)) {
                mat.postTranslate(-1 * translationX, -1 * translationY)
            } else {
                mat.postTranslate(-1 * translationX, -1 * translationY / 2)
            }
        } else {
            mat.postTranslate(-1 * translationX, -1 * translationY / 2)
        }
        i.scaleType = ImageView.ScaleType.MATRIX
        i.imageMatrix = mat
    }

    /**
     * isLoadingState must hold a value, otherwise the !! throws.
     */
    private fun loadCover() {
        val isLoading = viewModel.isLoadingState.value!!
        Log2.m(TAG, "loadCover: isLoading=$isLoading")
        if (isLoading) return
        reloadPending = false
        viewModel.loadCover()
    }

    /**
     * An instant reveal makes the view visible directly; otherwise the view is handed to
     * ViewRevealer.
     */
    private fun revealCover(bitmap: Bitmap, instantReveal: Boolean) {
        Log2.m(TAG, "revealCoverWithBitmap: $bitmap")
        applyCoverImage(bitmap)
        if (instantReveal) {
            coverView.setVisibleOrGone(true)
        } else {
            ViewRevealer(coverView).reveal()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log2.m(TAG, "onCreate")
        coverHeight = resources.getDimensionPixelSize(R.dimen.landscape_cover_height)
        item = checkNotNull(requireArguments().getParcelable<Parcelable>("item")) as LandscapeViewItem
        // The view model is scoped to the parent fragment, and checkNotNull throws if this
        // fragment has no parent.
        viewModel = ViewModelProviders.of(checkNotNull(parentFragment)).get(CoverViewModel::class.java)
        viewModel.landscapeItem = item
    }

    override fun onDestroy() {
        Log2.m(TAG, "onDestroy")
        // The listener added in bindViews is removed here, so results after destruction no longer
        // reach this fragment.
        viewModel.reset()
        viewModel.coverState.remove(loadingListener)
        reloadPending = false
        super.onDestroy()
    }

    fun setBottomPadding(w: Int) { bottomPadding = w }

    /**
     * Uses viewModel and coverHeight, so this must run after onCreate.
     */
    fun bindViews(view: View) {
        viewModel.coverState.add(loadingListener)
        viewModel.bitmapCallback = { applyThumbnailBitmap(it) }
        val thumbnailView = view.findViewById<ImageView>(R.id.blurred_card)
        // A width of -1 is MATCH_PARENT; the height is the same box that both image transforms
        // fill.
        thumbnailView.layoutParams = FrameLayout.LayoutParams(-1, coverHeight - bottomPadding)
        val coverView = view.findViewById<ImageView>(R.id.card)
        coverView.layoutParams = thumbnailView.layoutParams
        coverView.setVisibleOrGone(false)
        this.thumbnailView = thumbnailView
        this.coverView = coverView
        thumbnailView.setImageDrawable(null)
        // Nearby items get no automatic load; their cover appears only after reload.
        if (item.nearby) return
        loadCover()
    }

    /**
     * During a load this only marks a reload as pending. Otherwise it starts a load directly.
     */
    fun reload() {
        Log2.m(TAG, "reload: isLoading=${viewModel.isLoadingState.value}")
        if (viewModel.isLoadingState.value!!) {
            reloadPending = true
            return
        }
        viewModel.loadCover()
    }

}
