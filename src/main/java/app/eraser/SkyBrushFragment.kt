package app.eraser

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import app.editor.EditorTool
import app.i18n.Localization
import app.photo.PhotoData
import yo.app.R

/**
 * The manual sky eraser (editor tool SKY_EDITOR): the photo with its sky mask over it (the server's
 * mask, or none); dragging a finger paints sky into the mask, Next goes on to the horizon level.
 * As in the rest of the editor, the photo data's maskBitmap holds the photo and its photoBitmap the
 * mask (written as mask.png).
 */
class SkyBrushFragment : BasePhotoFragment("SkyBrushFragment") {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = SKY_COLOR }
    private val point = FloatArray(2)

    override fun shouldCacheResults(): Boolean = false

    override fun getTitle(): String = "${Localization.translate("Sky")} - ${Localization.translate("New landscape")}"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.sky_brush_fragment, container, false)
        val button = view.findViewById<Button>(R.id.button)
        button.text = Localization.translate("Next")
        button.setOnClickListener { goForward() }
        return view
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.forward) return super.onOptionsItemSelected(item)
        goForward()
        return true
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onPhotoDataLoaded(photoData: PhotoData) {
        super.onPhotoDataLoaded(photoData)
        val view = view ?: return
        val photo = photoData.maskBitmap ?: return
        var mask = photoData.photoBitmap
        if (mask == null || !mask.isMutable) {
            val empty = Bitmap.createBitmap(photo.width, photo.height, Bitmap.Config.ARGB_8888)
            mask?.let { Canvas(empty).drawBitmap(it, 0f, 0f, null) }
            mask = empty
            photoData.photoBitmap = empty
        }
        view.findViewById<ImageView>(R.id.image).setImageBitmap(photo)
        val overlay = view.findViewById<ImageView>(R.id.mask)
        overlay.setImageBitmap(mask)
        val radius = photo.width / 16f
        overlay.setOnTouchListener { v, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN || event.actionMasked == MotionEvent.ACTION_MOVE) {
                paintAt(v as ImageView, mask, event.x, event.y, radius)
            }
            true
        }
    }

    /** Paints sky into [mask] around the view point (x, y), mapped through the view's image matrix. */
    private fun paintAt(view: ImageView, mask: Bitmap, x: Float, y: Float, radius: Float) {
        val toBitmap = Matrix()
        view.imageMatrix.invert(toBitmap)
        point[0] = x - view.paddingLeft
        point[1] = y - view.paddingTop
        toBitmap.mapPoints(point)
        Canvas(mask).drawCircle(point[0], point[1], radius, paint)
        setLandscapeUpdated(true)
        view.invalidate()
    }

    private fun goForward() {
        val info = photoData?.landscapeInfo ?: return
        val manifest = info.manifest.copy()
        manifest.defaultView.wantSky = true
        info.manifest = manifest
        viewModel.onForwardClick(EditorTool.SKY_EDITOR)
    }

    companion object {
        /** The colour the editor marks sky with (as the server mask is tinted). */
        private const val SKY_COLOR = -0x240000
    }
}
