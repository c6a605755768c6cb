package app.eraser

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Matrix
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import app.photo.PhotoData
import valdero.log.ValdeRoLogger
import yo.app.R
import yo.lib.mp.gl.landscape.model.LandscapeManifest

/**
 * Pan and crop step of the photo editor. The preview is shown filling the crop container's height;
 * dragging it sideways chooses which part of the photo a portrait screen shows. The chosen centre
 * is written into the landscape's portrait pivot, with the part shown, by [finishPendingChanges].
 */
class CropController(private val fragment: ValdeRoPreviewFragment) {
    private var container: ViewGroup? = null
    private var cropView: ImageView? = null
    private var photoData: PhotoData? = null
    private var preview: Bitmap? = null
    private var ready = false
    private var enabled = false
    private var changed = false

    /** Centre of the visible part in preview pixels, while dragged and not yet stored. */
    private var pendingPivotX: Float? = null
    private var pivotX = 0f
    private var lastTouchX = 0f

    fun setReady(ready: Boolean) {
        this.ready = ready
    }

    @SuppressLint("ClickableViewAccessibility")
    fun attach(container: ViewGroup) {
        this.container = container
        val view = ImageView(container.context)
        view.scaleType = ImageView.ScaleType.MATRIX
        view.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        view.setOnTouchListener { _, event -> onTouch(event) }
        view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> updateMatrix() }
        container.addView(view, 0)
        cropView = view
    }

    /** The photo being cropped and the preview drawn for it (null shows nothing). */
    fun setPhoto(photoData: PhotoData, preview: Bitmap?) {
        this.photoData = photoData
        this.preview = preview
        cropView?.setImageBitmap(preview)
        val manifest = photoData.landscapeInfo?.manifest
        val photoWidth = photoData.photoBitmap?.width ?: preview?.width ?: 0
        val storedPivot = (manifest?.getOrientationInfo(LandscapeManifest.ORIENTATION_PORTRAIT)?.pivot?.x ?: 0f) / photoData.sampleSize
        pivotX = if (storedPivot > 0f) storedPivot else photoWidth / 2f
        ready = true
        updateMatrix()
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun setVisible(visible: Boolean) {
        cropView?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Stores a dragged centre into the landscape manifest (a sealed manifest is copied first). */
    fun finishPendingChanges() {
        val pivot = pendingPivotX ?: return
        pendingPivotX = null
        val data = photoData ?: return
        val info = data.landscapeInfo ?: return
        val manifest = info.manifest.copy()
        val orientationInfo = manifest.getOrientationInfo(LandscapeManifest.ORIENTATION_PORTRAIT)
            ?: LandscapeManifest.OrientationInfo().also { manifest.setOrientationInfo(LandscapeManifest.ORIENTATION_PORTRAIT, it) }
        // In photo pixels, as the horizon level: the preview is the photo sampled down by sampleSize.
        // A portrait screen shows what the step shows: the picture's full height, as wide as the view.
        val s = data.sampleSize.toFloat()
        orientationInfo.pivot.x = pivot * s
        val bitmap = preview
        if (bitmap != null) {
            orientationInfo.pivot.y = bitmap.height * s
            orientationInfo.undisclosedSize.x = (cropView?.width ?: 0) / viewScale() * s
            orientationInfo.undisclosedSize.y = bitmap.height * s
        }
        info.manifest = manifest
        changed = true
        ValdeRoLogger.logInfo("CropController", "finishPendingChanges: pivotX=%f", pivot)
    }

    fun isChanged(): Boolean = changed || pendingPivotX != null

    /** The accept menu once something changed, none before. */
    fun getMenuResId(): Int = if (isChanged()) R.menu.sky_eraser_accept else 0

    fun onConfigurationChanged(newConfig: Configuration) {
        cropView?.post { updateMatrix() }
    }

    fun onDestroyView() {
        val view = cropView ?: return
        container?.removeView(view)
        cropView = null
        container = null
    }

    /** Drops the bitmaps; the caller recycles them. */
    fun release() {
        cropView?.setImageDrawable(null)
        preview = null
        photoData = null
        ready = false
    }

    private fun onTouch(event: MotionEvent): Boolean {
        if (!enabled || !ready) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> lastTouchX = event.x
            MotionEvent.ACTION_MOVE -> {
                val scale = viewScale()
                if (scale <= 0f) return true
                val dx = event.x - lastTouchX
                lastTouchX = event.x
                // Dragging the picture right shows more of its left side.
                val next = clampPivot((pendingPivotX ?: pivotX) - dx / scale)
                pendingPivotX = next
                updateMatrix()
                fragment.activity?.invalidateOptionsMenu()
            }
        }
        return true
    }

    private fun viewScale(): Float {
        val view = cropView ?: return 0f
        val bitmap = preview ?: return 0f
        if (bitmap.height == 0) return 0f
        return view.height.toFloat() / bitmap.height
    }

    private fun clampPivot(x: Float): Float {
        val view = cropView ?: return x
        val bitmap = preview ?: return x
        val scale = viewScale()
        if (scale <= 0f) return x
        val half = view.width / scale / 2f
        if (bitmap.width <= half * 2) return bitmap.width / 2f
        return x.coerceIn(half, bitmap.width - half)
    }

    private fun updateMatrix() {
        val view = cropView ?: return
        val scale = viewScale()
        if (scale <= 0f) return
        val centre = clampPivot(pendingPivotX ?: pivotX)
        val matrix = Matrix()
        matrix.setScale(scale, scale)
        matrix.postTranslate(view.width / 2f - centre * scale, 0f)
        view.imageMatrix = matrix
    }
}
