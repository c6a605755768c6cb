/*
 * Shows a bitmap transformed into the view and lets the user drag a horizontal horizon line over
 * it. recomputeMatrices builds photoToView, a crop or fit transform chosen by inCropMode, together
 * with its inverse viewToPhoto, whenever the photo or the size changes. onDraw draws the photo
 * through photoToView, then shades everything below the horizon and centres a thumb drawable on
 * it. horizonLevel is stored in photo coordinates: touches are clamped in view space and mapped
 * back through viewToPhoto, while drawing maps the level forward. A level of -1 turns off both the
 * shading and touch handling.
 */
package yo.valdero.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Insets
import android.graphics.LightingColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import ge.PhotoMatrices
import kotlin.math.roundToInt
import yo.app.R
import valdero.log.ValdeRoLogger.logInfo

class PreviewPhotoView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    /**
     * Scratch point reused by levelToViewY and onTouchEvent so that mapping a point allocates
     * nothing.
     */
    private val pointBuffer = FloatArray(2)
    private lateinit var thumbDrawable: Drawable
    private lateinit var photoPaint: Paint
    private lateinit var fillAreaPaint: Paint
    /**
     * Set once a down or move has been handled; on ACTION_UP it gates the final listener callback.
     */
    private var horizonDragged = false
    /**
     * View-space y limit stored with half the thumb height added, so the thumb's top edge stays at
     * least the given distance from the view top.
     */
    private var maxHorizonThreshold = 0
    var photo: Bitmap? = null
        private set
    var photoToView = Matrix()
        private set
    private var viewToPhoto = Matrix()
    /**
     * Bounds of the photo in view coordinates, as mapped through photoToView.
     */
    var photoRect: RectF = RectF(0f, 0f, 0f, 0f)
        private set
    /**
     * Photo-space y of the horizon, with -1 meaning none. The setter notifies the listener only
     * when the value changes, and always with isFinal false, but it invalidates on every
     * assignment.
     */
    var horizonLevel = -1f
        set(level) {
            val changed = level != field
            field = level
            if (changed) {
                horizonLevelListener?.onHorizonLevelChanged(level, false)
            }
            invalidate()
        }
    private var insets: Insets? = null
    /**
     * Latches to true the first time a drag moves the level to a new value.
     */
    var isHorizonLevelChanged: Boolean = false
    var inCropMode: Boolean = false
    var horizontalPadding: Int = 0
    var previewChanged: (() -> Unit)? = null
    private var horizonLevelListener: HorizonLevelListener? = null


    private fun initResources() {
        fillAreaPaint = Paint().apply {
            style = Paint.Style.FILL
            color = ContextCompat.getColor(context, R.color.sky_eraser_horizon_fill)
            xfermode = PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)
        }

        photoPaint = Paint().apply {
            isAntiAlias = true
        }

        thumbDrawable = ContextCompat.getDrawable(context, R.drawable.horizon_bubble) ?: return

        // For example, a 40 px dimension and a 32 px tall thumb store 56.
        maxHorizonThreshold = context.resources.getDimensionPixelSize(R.dimen.preview_horizon_level_threshold) + thumbDrawable.intrinsicHeight / 2
    }

    interface HorizonLevelListener {
        fun onHorizonLevelChanged(level: Float, isFinal: Boolean)
    }

    init {
        initResources()
    }

    private fun isOutsideInsets(event: MotionEvent): Boolean {
        val insets = insets ?: return false
        // Insets fields are read only on Q and later; on older versions no touch counts as
        // outside. A touch counts as outside when its screen x lies within insets.left of 0 or
        // within insets.right of the view width.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            event.rawX.roundToInt() <= insets.left || event.rawX.roundToInt() >= width - insets.right
        } else {
            false
        }
    }

    private fun recomputeMatrices() {
        logInfo(TAG, "reconfigure")
        val photo = photo
        if (photo == null) {
            logInfo(TAG, "reconfigure: photo NOT set yet")
            return
        }

        // A fresh instance, rather than a reset, means a matrix obtained earlier through the
        // photoToView getter keeps its old values.
        photoToView = Matrix()
        if (inCropMode) {
            PhotoMatrices.cropMatrix(photo.width, photo.height, Rect(0, 0, width, height), photoToView)
        } else {
            PhotoMatrices.fitMatrix(width, height, photo.width, photo.height, photoToView)
        }

        photoRect = RectF(0f, 0f, photo.width.toFloat(), photo.height.toFloat())
        photoToView.mapRect(photoRect)

        viewToPhoto = Matrix()
        // If photoToView cannot be inverted, invert returns false and viewToPhoto stays the
        // identity matrix just created.
        photoToView.invert(viewToPhoto)
    }

    private fun getMaxHorizonPosition(): Float {
        // Picks the lower of the photo top and the threshold as the highest point the thumb may
        // reach; with photoRect.top 20 and a threshold of 56, the result is 56.
        return photoRect.top.coerceAtLeast(maxHorizonThreshold.toFloat())
    }

    fun levelToViewY(level: Float): Float {
        // Without a photo the level maps to view y 0.
        val photo = photo ?: return 0f
        // The point is placed at the photo's horizontal centre, and only its mapped y is returned.
        pointBuffer[0] = (photo.width / 2).toFloat()
        pointBuffer[1] = level
        photoToView.mapPoints(pointBuffer)
        return pointBuffer[1]
    }

    fun getThumbVerticalPosition(): Float {
        return levelToViewY(horizonLevel)
    }
    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(0)

        // if photo is not set yet, we have nothing to render
        val photo = this.photo ?: return

        // draw the photo
        canvas.save()
        // The transform is applied inside save and restore, so the shading and thumb below are
        // drawn in plain view coordinates.
        canvas.concat(photoToView)
        canvas.drawBitmap(photo, 0f, 0f, photoPaint)
        canvas.restore()

        // if horizon level is not present, we do not draw horizon and thumb
        if (horizonLevel == -1f) return

        // draw the horizon level thumb
        val position = getThumbVerticalPosition()
        val y = position.toInt()
        // The MULTIPLY fill tints the region from the horizon down to the bottom of the view.
        canvas.drawRect(0f, y.toFloat(), width.toFloat(), height.toFloat(), fillAreaPaint)
        val th = thumbDrawable.intrinsicHeight
        val tw = thumbDrawable.intrinsicWidth
        // Integer division centres the thumb; with a width of 1081 and a thumb 40 px wide, it
        // spans 520 to 560 horizontally and straddles y vertically.
        val tl = (width - tw) / 2
        val tt = y - th / 2
        val tr = (width + tw) / 2
        val tb = y + th / 2
        thumbDrawable.setBounds(tl, tt, tr, tb)
        thumbDrawable.draw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        logInfo(TAG, "onSizeChanged: w=%d, h=%d", w, h)
        // The matrices depend on the view size. The listener is sent the unchanged photo-space
        // level again because its position in view space has moved.
        recomputeMatrices()
        horizonLevelListener?.onHorizonLevelChanged(horizonLevel, false)
        previewChanged?.invoke()
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // if we do not have horizon level thumb, we do not handle touch events
        if (horizonLevel == -1f) return false

        if (isOutsideInsets(event)) return false

        if (event.action == MotionEvent.ACTION_MOVE || event.action == MotionEvent.ACTION_DOWN) {
            horizonDragged = true

            // Clamping runs in this order: the max position, then the view bounds, then the photo
            // top. With a height of 800, photoRect.top 100 and a threshold of 56, a touch at 30
            // becomes 100 and a touch at 900 becomes 800.
            var vy = event.y

            val maxHorizonPosition = getMaxHorizonPosition()
            if (maxHorizonPosition != -1f && event.y <= maxHorizonPosition) {
                vy = maxHorizonPosition
            } else if (event.y < 0) {
                vy = 0f
            } else if (event.y >= height) {
                vy = height.toFloat()
            }

            if (vy < photoRect.top) vy = photoRect.top


            pointBuffer[0] = width / 2.0f
            pointBuffer[1] = vy
            // The clamped view y is mapped back into photo coordinates before it is stored.
            viewToPhoto.mapPoints(pointBuffer)
            if (pointBuffer[1] != horizonLevel && !isHorizonLevelChanged) {
                isHorizonLevelChanged = true
            }
            // Assigning through the setter sends a non-final notification when the value changes.
            horizonLevel = pointBuffer[1]
            invalidate()
            return true
        }

        if (event.action == MotionEvent.ACTION_UP) {
            logInfo(TAG, "onTouchEvent: myHorizonLevel=%f", horizonLevel)
            if (horizonDragged) {
                // Assigning the same value only triggers the setter's invalidate; the final
                // notification is sent on the next line.
                horizonLevel = horizonLevel
                horizonLevelListener?.onHorizonLevelChanged(horizonLevel, true)
            }
            // ACTION_UP is consumed even when no drag took place.
            return true
        }

        return false
    }

    /**
     * The filter is applied only to the photo paint, not to the fill or the thumb.
     */
    fun setColorFilter(filter: LightingColorFilter) {
        photoPaint.colorFilter = filter
        invalidate()
    }

    fun setHorizonLevelListener(listener: HorizonLevelListener?) {
        this.horizonLevelListener = listener
    }

    fun setInsets(insets: Insets?) {
        this.insets = insets
    }

    fun setMaxHorizonThreshold(maxHorizonThreshold: Int) {
        // Applies the same half-thumb adjustment as initResources.
        this.maxHorizonThreshold = maxHorizonThreshold + thumbDrawable.intrinsicHeight / 2
        invalidate()
    }


    fun setPhoto(photo: Bitmap) {
        logInfo(TAG, "setPhoto: w=%d, h=%d", photo.width, photo.height)
        // Comparing by identity means setting the same bitmap again does not fire previewChanged.
        // Width 0 skips the callback before the first layout, when onSizeChanged will fire it
        // instead.
        val photoSet = this.photo !== photo
        this.photo = photo
        recomputeMatrices()
        invalidate()
        if (photoSet && width != 0) {
            previewChanged?.invoke()
        }
    }

    fun clearPhoto() {
        // Takes effect on the next draw, which then renders nothing; the matrices and photoRect
        // keep their last values.
        photo = null
    }

    companion object {
        private const val TAG = "PreviewPhotoView"
    }
}
